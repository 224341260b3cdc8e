// A stand-in of the server's plugin loader (plugin.yml, class loader, main class) so that DorleDex runs here.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Reads a plugin's plugin.yml, orders plugins by softdepend and creates their main classes. */
final class PluginLoader {

    /** One plugin jar or classes folder with its plugin.yml read. */
    record Candidate(File file, PluginClassLoader loader, Map<String, Object> yml) {
        /**
         * Never "null" for a candidate from read, which rejects a plugin.yml without name or main.
         */
        String name() {
            return String.valueOf(yml.get("name"));
        }

        /**
         * Only a YAML list counts, so a single string such as "softdepend: Vault" or a missing key
         * gives no soft dependencies.
         */
        List<String> softDepend() {
            return yml.get("softdepend") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
        }
    }

    /** Loads the plugin's classes; the server's classes (the stand-in and its libraries) come from the parent. */
    static final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(File file) throws IOException {
            super(new URL[] {file.toURI().toURL()}, PluginLoader.class.getClassLoader());
        }

        /** Looks only in the plugin's own jar or folder. */
        URL own(String name) {
            // findResource skips the parent, unlike getResource, so a plugin.yml on the server's
            // own class path is never taken for the plugin's.
            return findResource(name);
        }
    }

    private PluginLoader() {}

    static Candidate read(File file) {
        try {
            PluginClassLoader loader = new PluginClassLoader(file);
            URL url = loader.own("plugin.yml");
            if (url == null) {
                // Closed before each rejection so the jar is not left open.
                loader.close();
                throw new IllegalArgumentException("No plugin.yml in " + file);
            }
            var connection = url.openConnection();
            // With caching on, jar: connections share a cached JarFile that can stay open and give
            // stale contents after the jar changes.
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                Map<String, Object> yml = new Yaml().load(in);
                if (yml.get("name") == null || yml.get("main") == null) {
                    loader.close();
                    throw new IllegalArgumentException("plugin.yml of " + file + " lacks name or main");
                }
                return new Candidate(file, loader, yml);
            }
        } catch (IOException exception) {
            throw new IllegalArgumentException("Cannot read " + file, exception);
        }
    }

    /** A plugin comes after the plugins it softdepends on when they are loaded together. */
    static List<Candidate> order(List<Candidate> candidates) {
        List<Candidate> left = new ArrayList<>(candidates);
        List<Candidate> ordered = new ArrayList<>();
        while (!left.isEmpty()) {
            // Picks the first remaining candidate whose softdepend names no other remaining
            // plugin, ignoring absent plugins and itself; if every remaining one waits on another
            // (a cycle), the first remaining is taken, so ordering never fails. Example: [A
            // softdepends B, B] yields B, then A.
            Candidate next = left.stream()
                    .filter(candidate -> candidate.softDepend().stream().noneMatch(name -> left.stream()
                            .anyMatch(other -> other != candidate && other.name().equals(name))))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    /** Creates the main class and declares its plugin.yml commands and permissions. */
    static PluginHandle create(StandInServer server, Candidate candidate) {
        Map<String, Object> yml = candidate.yml();
        PluginDescriptionFile description = new PluginDescriptionFile(candidate.name(),
                String.valueOf(yml.getOrDefault("version", "")));
        // Resources come only from the plugin's own jar or folder, and the loader becomes the
        // Closeable that PluginHandle.close shuts.
        PluginHandle handle = new PluginHandle(server, description, candidate.file(), candidate.loader()::own,
                candidate.loader());
        JavaPlugin plugin;
        try {
            // Passing true runs the main class's static initializers now; a class that is not a
            // JavaPlugin fails in asSubclass and is rewrapped below.
            Class<? extends JavaPlugin> main = Class.forName(String.valueOf(yml.get("main")), true, candidate.loader())
                    .asSubclass(JavaPlugin.class);
            // handle.create puts the handle where JavaPlugin's constructor takes it; a no-argument
            // constructor is required.
            plugin = handle.create(() -> main.getDeclaredConstructor().newInstance());
        } catch (Exception exception) {
            throw new IllegalArgumentException("Cannot create the main class of " + candidate.name(), exception);
        }
        if (yml.get("commands") instanceof Map<?, ?> commands) {
            commands.forEach((name, value) -> {
                // A command declared with no body, such as "dex:", gets every default.
                Map<?, ?> entry = value instanceof Map<?, ?> map ? map : Map.of();
                Object aliases = entry.get("aliases");
                // Aliases may be a list or one value: "aliases: d" becomes [d].
                List<String> aliasList = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                        : aliases == null ? List.of() : List.of(String.valueOf(aliases));
                Object usage = entry.get("usage");
                Object permission = entry.get("permission");
                PluginCommand command = new PluginCommand(String.valueOf(name), aliasList,
                        usage == null ? "/<command>" : String.valueOf(usage),
                        permission == null ? null : String.valueOf(permission), plugin);
                // Kept by the handle for lookup by lower-cased name and registered with the server
                // for dispatch.
                handle.addCommand(command);
                server.registerCommand(command);
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            // Declarations are global: nodes from every loaded plugin accumulate, and redeclaring
            // a node replaces the earlier one.
            permissions.forEach((name, definition) -> Permissions.declare(String.valueOf(name), definition));
        }
        return handle;
    }
}
