// A stand-in of org.bukkit.plugin.Plugin so that DorleDex runs here.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A loaded plugin as other plugins and the server see it. */
public interface Plugin {
    Logger getLogger();

    boolean isEnabled();

    File getDataFolder();

    PluginDescriptionFile getDescription();
}
