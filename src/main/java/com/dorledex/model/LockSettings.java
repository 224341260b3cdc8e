/*
 * Holds one flat, read-only map of lock options and exposes typed getters that each fall back to a
 * built-in default when a key is missing or holds the wrong type. readOverrides turns a config
 * section into dot-path keys such as "block.ender-pearls" that hold only leaf values. resolve
 * reads the global section that way, then lets override entries replace matching paths. The
 * numeric getters clamp into fixed ranges, and mode() and material() fall back to REAL and red
 * stained glass when the configured name is unusable.
 */
package com.dorledex.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Immutable lock values resolved from global config plus optional KOTH overrides.
 */
public final class LockSettings {

    /**
     * Selects which perimeter representation is placed for a locked KOTH.
     */
    public enum Mode {
        REAL,
        VIRTUAL,
        BOUNDARY;

        /**
         * Null, blank or unknown names all give REAL; matching ignores case and surrounding
         * spaces, so " virtual" gives VIRTUAL.
         */
        public static Mode parse(String value) {
            if (value == null || value.isBlank()) {
                return REAL;
            }
            try {
                return Mode.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return REAL;
            }
        }
    }

    /**
     * Keys are full dot paths. Because the map comes from Map.copyOf, it holds no nulls and its
     * iteration order is unspecified.
     */
    private final Map<String, Object> values;

    public LockSettings(Map<String, Object> values) {
        // Map.copyOf throws NullPointerException on any null key or value, so callers must pass
        // null-free maps; readOverrides already drops null values.
        this.values = Map.copyOf(values);
    }

    public static Map<String, Object> readOverrides(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (section == null) {
            return result;
        }
        // getValues(true) returns every nested path, including the intermediate sections
        // themselves; those section entries are skipped, so only leaves such as "block.vehicles"
        // -> false remain.
        section.getValues(true).forEach((key, value) -> {
            if (value != null && !(value instanceof ConfigurationSection)) {
                result.put(key, value);
            }
        });
        return result;
    }

    public static LockSettings resolve(ConfigurationSection global, Map<String, Object> overrides) {
        Map<String, Object> values = readOverrides(global);
        if (overrides != null) {
            // An override replaces the global value at the same path: global mode REAL with
            // override mode BOUNDARY yields BOUNDARY. Paths that exist only in the global section
            // are kept.
            values.putAll(overrides);
        }
        return new LockSettings(values);
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean bool(String key, boolean fallback) {
        // Only a real Boolean counts; a string such as "true" gives the fallback.
        return values.get(key) instanceof Boolean value ? value : fallback;
    }

    public int integer(String key, int fallback, int minimum, int maximum) {
        // Any Number type is accepted and narrowed, so 12.9 becomes 12, while a String "12" is not
        // a Number and gives the fallback. The result is then clamped, so extra-height 300 returns
        // 256.
        int value = values.get(key) instanceof Number number ? number.intValue() : fallback;
        return Math.max(minimum, Math.min(maximum, value));
    }

    public double decimal(String key, double fallback, double minimum, double maximum) {
        double value = values.get(key) instanceof Number number ? number.doubleValue() : fallback;
        return Math.max(minimum, Math.min(maximum, value));
    }

    public String text(String key, String fallback) {
        return values.get(key) instanceof String value ? value : fallback;
    }

    /**
     * Each element is converted with String.valueOf; a non-list value gives the fallback.
     */
    public List<String> strings(String key, List<String> fallback) {
        return values.get(key) instanceof List<?> list
                ? list.stream().map(String::valueOf).toList()
                : fallback;
    }

    public boolean enabled() {
        return bool("enabled", false);
    }

    public boolean autoLock() {
        return bool("auto-lock", true);
    }

    public boolean autoRing() {
        return bool("auto-ring", true);
    }

    public boolean allowEntry() {
        return bool("allow-entry", true);
    }

    public boolean preventEntry() {
        return bool("prevent-entry", true);
    }

    public boolean preventExit() {
        return bool("prevent-exit", true);
    }

    public boolean blockEnderPearls() {
        return bool("block.ender-pearls", true);
    }

    public boolean blockChorusFruit() {
        return bool("block.chorus-fruit", true);
    }

    public boolean blockVehicles() {
        return bool("block.vehicles", true);
    }

    public Mode mode() {
        return Mode.parse(text("mode", "REAL"));
    }

    public Material material() {
        String name = text("material", "RED_STAINED_GLASS");
        // matchMaterial returns null for an unknown name, and that case gives red stained glass.
        Material mat = Material.matchMaterial(name);
        if (mat == null) {
            return Material.RED_STAINED_GLASS;
        }
        // BARRIER is accepted as-is. Other blocks are checked only while a server is present:
        // non-blocks, non-solid blocks, falling blocks like sand, interactable blocks like chests,
        // and TNT all fall back to red stained glass.
        if (mat != Material.BARRIER && Bukkit.getServer() != null) {
            if (!mat.isBlock() || !mat.isSolid() || mat.hasGravity()
                    || mat.isInteractable() || mat == Material.TNT) {
                return Material.RED_STAINED_GLASS;
            }
        }
        return mat;
    }

    public int extraHeight() {
        return integer("extra-height", 10, 0, 256);
    }

    public boolean roof() {
        return bool("roof", false);
    }

    public boolean exitAllowTeleport() {
        return bool("exit.allow-teleport", false);
    }

    public List<String> exitCommands() {
        // Each entry is trimmed, stripped of leading slashes and lowercased, and empty results are
        // dropped, so " /Spawn" becomes "spawn" and "/" disappears. The default list applies only
        // when the key is absent or not a list.
        return strings("exit.commands", List.of("spawn", "warp", "home")).stream()
                .map(command -> command.trim().replaceFirst("^/+", "").toLowerCase(Locale.ROOT))
                .filter(command -> !command.isEmpty())
                .toList();
    }

    public int exitCommandTimeoutSeconds() {
        return integer("exit.command-timeout-seconds", 3, 1, 60);
    }

    public boolean exitRequireNoCombat() {
        return bool("exit.require-no-combat", true);
    }

    public String exitCombatPlaceholder() {
        return text("exit.combat-placeholder", "%corepvp_en_combate%");
    }

    public boolean particlesEnabled() {
        return bool("particles.enabled", true);
    }

    public int particlesIntervalTicks() {
        return integer("particles.interval-ticks", 20, 1, 200);
    }

    public double particlesRange() {
        return decimal("particles.range", 32.0, 1.0, 128.0);
    }
}
