// A stand-in of org.bukkit.configuration.MemorySection so that DorleDex runs here.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a section's values in memory in insertion order, so a saved file lists keys as they were
 * written. Maps given to set become sections, so every nested map is reachable by dotted paths.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    /** The root itself: only a Configuration may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Only a Configuration can be a root section");
        }
        this.root = configuration;
        this.path = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collect(values, "", deep);
        // With copyDefaults on, Bukkit's MemorySection puts the defaults' values in first and its
        // own values over them, so default-only keys come first in its order; here its own keys
        // come first and default-only keys follow.
        if (root.options().copyDefaults() && defaultValue("") instanceof ConfigurationSection defaults) {
            defaults.getValues(deep).forEach(values::putIfAbsent);
        }
        return values;
    }

    private void collect(Map<String, Object> values, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(prefix + entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collect(values, prefix + entry.getKey() + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? find(path) : get(path)) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(String path, Object def) {
        Object value = find(path);
        return value != null ? value : def;
    }

    /** This section's own value at the path, without defaults. */
    private Object find(String path) {
        if (path.isEmpty()) {
            return this;
        }
        String[] keys = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof MemorySection child)) {
                return null;
            }
            section = child;
        }
        return section.map.get(keys[keys.length - 1]);
    }

    private Object defaultValue(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        String full = this.path.isEmpty() ? path : path.isEmpty() ? this.path : this.path + "." + path;
        return defaults.get(full);
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored here under the key "", while Bukkit's MemorySection refuses an
        // empty path with IllegalArgumentException.
        String[] keys = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (section.map.get(keys[i]) instanceof MemorySection child) {
                section = child;
            } else if (value == null) {
                return;
            } else {
                section = section.child(keys[i]);
            }
        }
        String key = keys[keys.length - 1];
        // Bukkit's MemorySection stores any non-null value as that same object, Maps and other
        // trees' sections included, so a stored Map makes its getConfigurationSection give null;
        // this stub copies Maps and sections into new sections of this tree instead.
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof ConfigurationSection other) {
            // Copied, so the stored section belongs to this tree even when it came from another.
            section.child(key).fill(other instanceof MemorySection memory ? memory.map : other.getValues(false));
        } else if (value instanceof Map<?, ?> values) {
            section.child(key).fill(values);
        } else {
            section.map.put(key, value);
        }
    }

    private void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    private MemorySection child(String key) {
        MemorySection child = new MemorySection(this, key);
        map.put(key, child);
        return child;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // As in set, an empty path gives a section under the key "" here, where Bukkit throws
        // IllegalArgumentException.
        String[] keys = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            section = section.map.get(keys[i]) instanceof MemorySection child ? child : section.child(keys[i]);
        }
        return section.child(keys[keys.length - 1]);
    }

    @Override
    public String getString(String path) {
        Object def = defaultValue(path);
        return getString(path, def == null || def instanceof ConfigurationSection ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultValue(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, defaultValue(path) instanceof Boolean value && value);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, defaultValue(path) instanceof Number number ? number.doubleValue() : 0.0D);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, defaultValue(path) instanceof Number number ? number.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, defaultValue(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** Scalars are turned into their text; other entries are left out. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean
                        || value instanceof Character) {
                    result.add(String.valueOf(value));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Map<?, ?> map) {
                    result.add(map);
                }
            }
        }
        return result;
    }

    /**
     * A section that only the defaults have is created here on first read, so its own absent
     * values still fall back to the defaults and writes to it land in this tree.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = find(path);
        if (value instanceof ConfigurationSection section) {
            return section;
        }
        if (value == null && defaultValue(path) instanceof ConfigurationSection) {
            return createSection(path);
        }
        return null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', values=" + map + "]";
    }
}
