// A stand-in of org.bukkit.configuration.Configuration so that DorleDex runs here.
package org.bukkit.configuration;

/**
 * The root of a configuration tree, which owns the defaults its sections fall back to.
 */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
