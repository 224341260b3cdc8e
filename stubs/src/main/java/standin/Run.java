// The run of the host stand-in: a server with DorleDex that plays standard input, so that DorleDex runs here.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Does the host's part and no more: loads the named optional-plugin stand-ins, then the plugin jar
 * as a server would, ticks 20 times a second and runs each standard-input line on the main thread
 * between ticks (see {@link Verbs}). {@code @stop} or the end of input stops the server.
 * <p>
 * Usage: {@code standin.Run --folder run --plugin target/dorledex-1.0.0.jar [--with PlaceholderAPI,Vault]}
 */
public final class Run {
    private Run() {
    }

    public static void main(String[] args) throws InterruptedException {
        File folder = new File("run");
        File plugin = null;
        List<String> with = List.of();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--folder" -> folder = new File(required(args[i], value));
                case "--plugin" -> plugin = new File(required(args[i], value));
                case "--with" -> with = Arrays.stream(required(args[i], value).split(","))
                        .map(String::trim).filter(name -> !name.isEmpty()).toList();
                default -> usage("unknown option " + args[i]);
            }
            i++;
        }
        if (plugin == null) {
            usage("--plugin is required");
        }
        Output.sink = System.out::println;
        StandInServer server = StandInServer.start(folder);
        // Optional plugins come first, as the plugin.yml softdepend order puts them on a server.
        OptionalPlugins.load(server, with);
        server.loadPlugin(plugin);
        server.startClock();

        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(Optional.of(line));
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            } finally {
                lines.add(Optional.empty());
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        Verbs verbs = new Verbs(server);
        for (Optional<String> line = lines.take(); line.isPresent(); line = lines.take()) {
            if (!verbs.run(line.get())) {
                break;
            }
        }
        server.stop();
        // The reader may still block on a terminal; nothing else is left to wait for.
        System.exit(0);
    }

    private static String required(String option, String value) {
        if (value == null) {
            usage(option + " needs a value");
        }
        return value;
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: standin.Run [--folder run] --plugin <jar> [--with PlaceholderAPI,Vault,...]");
        System.exit(2);
    }
}
