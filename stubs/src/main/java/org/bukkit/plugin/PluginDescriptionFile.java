// A stand-in of org.bukkit.plugin.PluginDescriptionFile so that DorleDex runs here.
package org.bukkit.plugin;

/** The name and version a plugin declares in its plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
