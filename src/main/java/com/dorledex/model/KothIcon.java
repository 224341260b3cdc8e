package com.dorledex.model;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The menu icon of a KOTH. The material is kept as its name, so a KOTH still loads when the name
 * is unknown to the server.
 */
public record KothIcon(String material) {
    public static KothIcon defaults() {
        return new KothIcon("BEACON");
    }

    /**
     * A null section or a missing material gives the defaults, so a KOTH never holds a null icon.
     */
    public static KothIcon fromSection(ConfigurationSection section) {
        if (section == null) {
            return defaults();
        }
        return new KothIcon(section.getString("material", defaults().material()));
    }

    public void write(ConfigurationSection section) {
        section.set("material", material);
    }
}
