// A stand-in of org.bukkit.configuration.ConfigurationOptions so that DorleDex runs here.
package org.bukkit.configuration;

/**
 * With copyDefaults on, keys and values of the defaults count as the configuration's own when
 * listed or saved.
 */
public class ConfigurationOptions {
    private boolean copyDefaults;

    protected ConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
