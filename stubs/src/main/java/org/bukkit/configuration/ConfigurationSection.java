// A stand-in of org.bukkit.configuration.ConfigurationSection so that DorleDex runs here.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of a configuration tree addressed by dotted paths ("a.b.c"). An absent value falls back
 * to the root's defaults at the same full path.
 */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    /** Deep values hold each section node itself as well as its leaves, under dotted keys. */
    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    Object get(String path);

    Object get(String path, Object def);

    /** A null value removes the key; missing parents on a dotted path are created as sections. */
    void set(String path, Object value);

    /** Replaces whatever the path held with a new empty section. */
    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean isInt(String path);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    boolean isList(String path);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
