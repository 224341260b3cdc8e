// A stand-in of org.bukkit.configuration.file.FileConfigurationOptions so that DorleDex runs here.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

/**
 * The options of a file configuration; copyDefaults also writes the defaults into a saved file.
 */
public class FileConfigurationOptions extends ConfigurationOptions {

    FileConfigurationOptions() {
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }
}
