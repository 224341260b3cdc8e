// A stand-in of org.bukkit.plugin.java.JavaPlugin so that DorleDex runs here.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.PaperCommand;
import standin.PluginHandle;

/**
 * Base of a plugin's main class. The server's loader creates it; the no-arg constructor picks up
 * the name, data folder and resources that the loader prepared for it.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginHandle handle;

    protected JavaPlugin() {
        this.handle = PluginHandle.take();
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return handle.server();
    }

    @Override
    public final Logger getLogger() {
        return handle.logger();
    }

    @Override
    public final boolean isEnabled() {
        return handle.isEnabled();
    }

    @Override
    public final File getDataFolder() {
        return handle.dataFolder();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return handle.description();
    }

    /** A file packaged in the plugin's jar (or classes folder), or null when there is none. */
    public InputStream getResource(String filename) {
        URL url = handle.resource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            // Without this a jar stays locked and a rebuilt jar is read stale.
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    /** Copies a packaged file into the data folder; an existing file stays unless replace is true. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in "
                    + handle.file());
        }
        File outFile = new File(getDataFolder(), resourcePath);
        try (in) {
            outFile.getParentFile().mkdirs();
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                getLogger().log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, exception);
        }
    }

    /** The command of that name declared in this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return handle.command(name);
    }

    /** Paper's runtime command registration: the label and every alias run the given command (no help shows the description). */
    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand basicCommand) {
        handle.server().registerCommand(new PaperCommand(label, List.copyOf(aliases), basicCommand));
    }
}
