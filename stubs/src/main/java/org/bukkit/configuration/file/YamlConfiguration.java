// A stand-in of org.bukkit.configuration.file.YamlConfiguration so that DorleDex runs here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration kept as YAML through SnakeYAML: block style, two-space indent, keys in the
 * order they were written, unicode kept as is.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    public YamlConfiguration() {
    }

    /** A missing file gives an empty configuration; an unreadable or broken one is also logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (FileNotFoundException ignored) {
            // Nothing to read yet: the caller gets an empty configuration.
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return configuration;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (loaded instanceof Map<?, ?> values) {
            values.forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = plain(this);
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    /** The section as nested maps; with copyDefaults its values already include the defaults. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) -> result.put(key, plainValue(value)));
        return result;
    }

    private static Object plainValue(Object value) {
        if (value instanceof ConfigurationSection section) {
            return plain(section);
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            map.forEach((key, entry) -> result.put(key, plainValue(entry)));
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(entry -> result.add(plainValue(entry)));
            return result;
        }
        return value;
    }

    /** A new instance per call, because a Yaml instance is not safe across threads. */
    private static Yaml yaml() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setAllowUnicode(true);
        dumperOptions.setSplitLines(false);
        LoaderOptions loaderOptions = new LoaderOptions();
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }
}
