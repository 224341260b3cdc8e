/*
 * Checks LockSettings. Mode.parse trims and ignores case, falling back to REAL. resolve reads a
 * global section and then lets the map from readOverrides replace values key by key. Values of the
 * wrong YAML type keep their defaults, numbers are truncated and then clamped, and exit commands
 * are normalized. The lock material must name a known material, and with a server running only
 * some materials are kept.
 */
package com.dorledex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class LockSettingsTest {

    @Test
    void modeParsingFallsBackToReal() {
        assertEquals(LockSettings.Mode.VIRTUAL, LockSettings.Mode.parse(" virtual "));
        assertEquals(LockSettings.Mode.REAL, LockSettings.Mode.parse(null));
        // Blank, null and unknown names all fall back to REAL.
        assertEquals(LockSettings.Mode.REAL, LockSettings.Mode.parse(" "));
        assertEquals(LockSettings.Mode.REAL, LockSettings.Mode.parse("walls"));
    }

    @Test
    void overridesReplaceGlobalValuesKeyByKey() {
        LockSettings settings = LockSettings.resolve(Yaml.of("""
                enabled: true
                block:
                  ender-pearls: true
                  vehicles: true
                """), LockSettings.readOverrides(Yaml.of("block:\n  ender-pearls: false")));
        assertTrue(settings.enabled());
        assertFalse(settings.blockEnderPearls());
        assertTrue(settings.blockVehicles());
        // values() holds each resolved setting under its dotted key, with the override already
        // applied.
        assertEquals(Map.of("enabled", true, "block.ender-pearls", false, "block.vehicles", true), settings.values());
    }

    @Test
    void valuesOfTheWrongTypeFallBackUnconverted() {
        LockSettings settings = LockSettings.resolve(Yaml.of("""
                roof: "true"
                extra-height: "12"
                mode: 5
                """), null);
        // The quoted "true" is a string, not a boolean, so roof keeps its default of false.
        assertFalse(settings.roof());
        // "12" is a string, so extra-height keeps its default of 10 rather than being converted.
        assertEquals(10, settings.extraHeight());
        assertEquals(LockSettings.Mode.REAL, settings.mode());
    }

    @Test
    void numbersAreTruncatedThenClamped() {
        LockSettings settings = LockSettings.resolve(Yaml.of("""
                extra-height: 300
                exit:
                  command-timeout-seconds: 2.9
                particles:
                  interval-ticks: 0
                  range: 500.0
                """), null);
        // 300 is capped at 256, 2.9 truncates to 2, 0 rises to 1, and 500.0 is capped at 128.0.
        assertEquals(256, settings.extraHeight());
        assertEquals(2, settings.exitCommandTimeoutSeconds());
        assertEquals(1, settings.particlesIntervalTicks());
        assertEquals(128.0, settings.particlesRange());
        // The default of 500 also passes through the 1 to 60 clamp, giving 60.
        assertEquals(60, settings.integer("missing", 500, 1, 60));
    }

    @Test
    void exitCommandsLoseSlashesCaseAndEmptyEntries() {
        LockSettings settings = LockSettings.resolve(Yaml.of("exit:\n  commands: [' /Spawn ', '//Home', '', '/']"), null);
        // Spaces and every leading slash are stripped and the case is lowered; entries left empty,
        // such as '' and '/', are dropped.
        assertEquals(List.of("spawn", "home"), settings.exitCommands());
    }

    @Test
    void unknownMaterialFallsBackToRedGlass() {
        assertEquals(Material.RED_STAINED_GLASS, LockSettings.resolve(Yaml.of("material: nonsense"), null).material());
    }

    @Test
    void withAServerOnlySolidStillBlocksOrBarrierAreKept(@TempDir Path folder) {
        // Started before resolving, since the assertions below expect a different result for sand
        // and tnt once a server is running.
        StandInServer server = StandInServer.start(folder.toFile());
        try {
            // With the server running, sand and tnt fall back to red glass, while barrier and
            // stone are kept.
            assertEquals(Material.RED_STAINED_GLASS, LockSettings.resolve(Yaml.of("material: sand"), null).material());
            assertEquals(Material.RED_STAINED_GLASS, LockSettings.resolve(Yaml.of("material: tnt"), null).material());
            assertEquals(Material.BARRIER, LockSettings.resolve(Yaml.of("material: barrier"), null).material());
            assertEquals(Material.STONE, LockSettings.resolve(Yaml.of("material: stone"), null).material());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
