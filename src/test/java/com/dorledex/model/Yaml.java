/*
 * Turns YAML text into a YamlConfiguration, so the model tests can write each section inline.
 */
package com.dorledex.model;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Sections for the parsing tests, written as YAML text. */
final class Yaml {
    private Yaml() {}

    static YamlConfiguration of(String text) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(text);
        } catch (InvalidConfigurationException exception) {
            // Rethrowing unchecked lets tests call of without a throws clause, and malformed text
            // fails the test at once.
            throw new IllegalArgumentException(exception);
        }
        return yaml;
    }
}
