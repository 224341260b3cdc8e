/*
 * Checks how CaptureSettings.fromSection reads a YAML section over a fallback. Enum names are
 * trimmed and matched without regard to case. Numbers are clamped to lower bounds, keys missing
 * from the section keep the fallback's values, and an unknown enum name keeps the base value.
 * write produces a section that reads back equal. Each section is built from inline text by the
 * Yaml helper.
 */
package com.dorledex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CaptureSettingsTest {

    @Test
    void enumsAreTrimmedAndCaseFreeAndAnUnknownNameKeepsTheBase() {
        CaptureSettings settings = CaptureSettings.fromSection(Yaml.of("""
                mode: bogus
                contested-behavior: " decay "
                owner-type: team
                """), null);
        // "bogus" names no mode, and with no fallback the value of defaults() stays.
        assertEquals(CaptureSettings.defaults().mode(), settings.mode());
        // The quotes keep the spaces inside the YAML value, so " decay " only matches if it is
        // trimmed before lookup.
        assertEquals(ContestedBehavior.DECAY, settings.contestedBehavior());
        assertEquals(CaptureOwnerType.TEAM, settings.ownerType());
    }

    @Test
    void numbersClampToTheirLowerBounds() {
        CaptureSettings settings = CaptureSettings.fromSection(Yaml.of("""
                required-seconds: 0
                required-points: -3
                points-per-second: 0
                points-decay-per-second: -1.5
                event-duration-seconds: -10
                minimum-players: 0
                """), null);
        // Counts clamp to 1 and rates to 0.01, whether the input is zero or negative; for example,
        // required-points -3 becomes 1.
        assertEquals(1, settings.requiredSeconds());
        assertEquals(1, settings.requiredPoints());
        assertEquals(0.01D, settings.pointsPerSecond());
        assertEquals(0.01D, settings.pointsDecayPerSecond());
        assertEquals(1, settings.eventDurationSeconds());
        assertEquals(1, settings.minimumPlayers());
    }

    @Test
    void missingKeysKeepTheFallbackNotTheDefaults() {
        CaptureSettings global = CaptureSettings.fromSection(Yaml.of("required-seconds: 42\nreset-on-death: false"), null);
        CaptureSettings koth = CaptureSettings.fromSection(Yaml.of("mode: points"), global);
        assertEquals(CaptureMode.POINTS, koth.mode());
        // The koth section names only mode, so 42 and false come from global rather than from
        // defaults().
        assertEquals(42, koth.requiredSeconds());
        assertEquals(false, koth.resetOnDeath());
        // A null section returns the fallback object itself, not an equal copy.
        assertSame(global, CaptureSettings.fromSection(null, global));
    }

    @Test
    void writtenSettingsReadBackEqual() {
        CaptureSettings settings = CaptureSettings.fromSection(Yaml.of("""
                mode: points
                required-points: 250
                points-per-second: 2.5
                progress-mode: decay
                allow-same-team-inside: false
                owner-type: faction
                """), null);
        YamlConfiguration yaml = new YamlConfiguration();
        settings.write(yaml);
        // Passing through saveToString and back to text shows that every field written is also
        // read back.
        assertEquals(settings, CaptureSettings.fromSection(Yaml.of(yaml.saveToString()), null));
    }
}
