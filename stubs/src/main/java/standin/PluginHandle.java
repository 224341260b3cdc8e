// A stand-in of the server's per-plugin bookkeeping (what JavaPlugin is given) so that DorleDex runs here.
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * What the server knows of one plugin: its description, data folder, logger, packaged files,
 * plugin.yml commands and whether it is enabled. JavaPlugin's constructor takes it over from the
 * loader through {@link #take()}.
 */
public final class PluginHandle {
    private static final ThreadLocal<PluginHandle> NEXT = new ThreadLocal<>();

    private final StandInServer server;
    private final PluginDescriptionFile description;
    private final File file;
    private final File dataFolder;
    private final Logger logger;
    private final Function<String, URL> resources;
    private final Closeable classLoader;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private JavaPlugin plugin;

    /** classLoader is the plugin's own (closed at stop), or null for a plugin the stand-in creates itself. */
    PluginHandle(StandInServer server, PluginDescriptionFile description, File file, Function<String, URL> resources,
                 Closeable classLoader) {
        this.server = server;
        this.description = description;
        this.file = file;
        this.dataFolder = new File(server.folder(), "plugins" + File.separator + description.getName());
        this.logger = new StandInLogger(description.getName());
        this.resources = resources;
        this.classLoader = classLoader;
    }

    /** Called by JavaPlugin's constructor; only the loader may create a plugin. */
    public static PluginHandle take() {
        PluginHandle handle = NEXT.get();
        if (handle == null) {
            throw new IllegalStateException("A JavaPlugin is created by the server's plugin loader");
        }
        NEXT.remove();
        return handle;
    }

    /** Runs the constructor of the main class with this handle waiting for it. */
    <T extends JavaPlugin> T create(Callable<T> constructor) throws Exception {
        NEXT.set(this);
        try {
            T created = constructor.call();
            plugin = created;
            return created;
        } finally {
            NEXT.remove();
        }
    }

    public StandInServer server() {
        return server;
    }

    public PluginDescriptionFile description() {
        return description;
    }

    /** The jar or classes folder, or the main class for a plugin the stand-in creates itself. */
    public String file() {
        return file == null ? description.getName() : file.getPath();
    }

    public File dataFolder() {
        return dataFolder;
    }

    public Logger logger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void enabled(boolean value) {
        enabled = value;
    }

    JavaPlugin plugin() {
        return plugin;
    }

    /** A file packaged with this plugin itself (never one of the server's), or null. */
    public URL resource(String name) {
        return resources.apply(name);
    }

    public PluginCommand command(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    void close() throws IOException {
        if (classLoader != null) {
            classLoader.close();
        }
    }

    void addCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }
}
