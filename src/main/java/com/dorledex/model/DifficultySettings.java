/*
 * Gives typed access to difficulty options kept as a flat map from dotted keys to values, built
 * from a global config section with per-entry overrides laid on top. readOverrides flattens a
 * section, resolve merges the two layers, and each getter falls back when a key is missing or
 * holds the wrong type. The wave methods clamp every setting to a fixed range before handing it to
 * WaveDifficulty, which computes the amount or level for a given wave.
 */
package com.dorledex.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public final class DifficultySettings {
    private final Map<String, Object> values;

    public DifficultySettings(Map<String, Object> values) {
        // Map.copyOf yields an immutable map and rejects null keys or values, which readOverrides
        // already filters out.
        this.values = Map.copyOf(values);
    }

    public static Map<String, Object> readOverrides(ConfigurationSection section) {
        final Map<String, Object> result = new LinkedHashMap<>();
        if (section == null) {
            return result;
        }
        // getValues(true) walks nested sections and reports dotted paths such as mobs.interval;
        // the section entries themselves are skipped so only leaf values remain.
        section.getValues(true).forEach((key, value) -> {
            if (value != null && !(value instanceof ConfigurationSection)) {
                result.put(key, value);
            }
        });
        return result;
    }

    public static DifficultySettings resolve(ConfigurationSection global, Map<String, Object> overrides) {
        final Map<String, Object> values = readOverrides(global);
        // Overrides win per key: a global mobs.interval of 30 with an override of 60 resolves to
        // 60, while keys absent from the overrides keep the global value.
        values.putAll(overrides);
        return new DifficultySettings(values);
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean bool(String key, boolean fallback) {
        return values.get(key) instanceof Boolean value ? value : fallback;
    }

    /**
     * Non-numeric values use the fallback, and the result is then clamped; integer(k, 30, 5, 3600)
     * gives 5 for a stored 2 and 3600 for 9999, and 7.9 is truncated to 7.
     */
    public int integer(String key, int fallback, int minimum, int maximum) {
        final int value = values.get(key) instanceof Number number ? number.intValue() : fallback;
        return Math.max(minimum, Math.min(maximum, value));
    }

    public String text(String key, String fallback) {
        return values.get(key) instanceof String value ? value : fallback;
    }

    public List<String> strings(String key, List<String> fallback) {
        return values.get(key) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : fallback;
    }

    public boolean enabled() {
        return bool("enabled", false);
    }

    public boolean mobsEnabled() {
        // The global enabled flag must also be true; once it is, mobs.enabled defaults to true.
        return enabled() && bool("mobs.enabled", true);
    }

    public WaveDifficulty difficulty() {
        return WaveDifficulty.parse(text("level", "NORMAL"));
    }

    public int interval() {
        return integer("mobs.interval", 30, 5, 3_600);
    }

    public int firstDelay() {
        return integer("mobs.first-wave-delay", 10, 1, 3_600);
    }

    public int maxAlive() {
        return integer("mobs.max-alive-mobs", 20, 1, 100);
    }

    public int waveAmount(int wave) {
        return difficulty().amount(
                integer("mobs.amount-per-wave", 3, 1, 30),
                integer("mobs.amount-increase-per-wave", 1, 0, 30),
                wave,
                integer("mobs.max-per-wave", 30, 1, 100));
    }

    public int waveLevel(int wave) {
        return difficulty().level(
                integer("mobs.base-level", 1, 1, 1_000),
                integer("mobs.level-per-wave", 1, 0, 1_000),
                wave,
                integer("mobs.max-level", 100, 1, 1_000));
    }
}
