/*
 * Checks timed mob waves on a running KOTH through a full DorleDexServer. setUp creates the server
 * and waves rewrites the example KOTH's difficulty settings, which each test does before starting
 * the KOTH from the console. Time is advanced with tick, at 20 ticks per second, and results are
 * read by counting Mob entities in the world or matching lines the server printed.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 31: a KOTH with difficulty on sends waves of mobs while it runs. */
class MobWaveJobTest {
    @TempDir
    Path folder;
    private DorleDexServer dex;

    /** The example KOTH gets waves of these mob types, the first one second after the start, then every five. */
    private void setUp(List<String> plugins, String... types) {
        dex = new DorleDexServer(folder, plugins);
        waves(types);
    }

    /**
     * Waits are in seconds: the first wave after 1 and then one every 5. It can be called again
     * between runs to swap mob types.
     */
    private void waves(String... types) {
        dex.reload("koths/example.yml", "difficulty.enabled", true, "difficulty.mobs.first-wave-delay", 1,
                "difficulty.mobs.interval", 5, "difficulty.mobs.types", List.of(types));
    }

    @AfterEach
    void close() {
        dex.close();
    }

    /**
     * Counts only Mob instances, so players and non-mob entities are left out.
     */
    private long mobs() {
        return dex.server.getWorld("world").getEntities().stream().filter(Mob.class::isInstance).count();
    }

    @Test
    void job31WavesGrowWhileTheKothRunsAndGoWhenItStops() {
        setUp(List.of(), "vanilla:ZOMBIE");
        StandInPlayer steve = dex.join("Steve", false);
        List<String> seen = dex.watch(steve, () -> {
            dex.console("dorledex start example");
            // 20 ticks is one second, which reaches the first-wave delay.
            dex.tick(20);
        });
        assertTrue(seen.containsAll(List.of("chat: ¡Una oleada de 3 monstruos ha aparecido para proteger el KOTH!",
                "sound: ENTITY_WITHER_SKELETON_AMBIENT 1.0 0.8")));
        assertEquals(3, mobs());
        // Five more seconds bring the second wave: 7 mobs means 3 from the first wave plus a wave
        // of 4.
        dex.tick(100);
        assertEquals(7, mobs());
        // Stopping the KOTH removes every wave mob.
        dex.console("dorledex stop example");
        assertEquals(0, mobs());
    }

    // The rules this job rests on.

    @Test
    void customMobsComeFromMythicMobsAndAxoMobsAndUnknownVanillaNamesFallBack() {
        setUp(List.of("MythicMobs", "AxoMobs"), "mythicmobs:SkeletalKnight");
        dex.console("dorledex start example");
        dex.tick(20);
        // Custom types are checked by the spawn lines the mob plugins print, three per wave.
        assertEquals(3, dex.printed("Spawned SkeletalKnight (level 1.0)").size());
        dex.console("dorledex stop example");
        waves("axomobs:fire_golem");
        dex.console("dorledex start example");
        dex.tick(20);
        assertEquals(3, dex.printed("[AxoMobs] Spawned Fire Golem (level 1)").size());
        dex.console("dorledex stop example");
        // Neither listed type yields a Mob, since NOT_A_MOB isn't a type and an armor stand isn't
        // a Mob, yet three Mob entities still appear.
        waves("vanilla:NOT_A_MOB", "vanilla:ARMOR_STAND");
        dex.console("dorledex start example");
        dex.tick(20);
        assertEquals(3, mobs());
    }
}
