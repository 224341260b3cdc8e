// A stand-in of org.bukkit.configuration.InvalidConfigurationException so that DorleDex runs here.
package org.bukkit.configuration;

/**
 * Thrown when a text is not a configuration, so a caller can tell a broken file from a missing one.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
