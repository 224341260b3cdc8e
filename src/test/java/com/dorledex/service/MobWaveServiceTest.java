/*
 * Checks MobWaveService directly, without commands. start builds a StandInFixture with a
 * difficulty config and one arena KOTH, loads the KOTH through KothManager and starts it, then
 * builds the service on the plugin's scheduler. Each test calls waves.start and counts Mob
 * entities as the fake server ticks. The "nonsense" entry in the mob types sits next to
 * vanilla:zombie and waves still appear.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorledex.StandInFixture;
import com.dorledex.koth.KothManager;
import com.dorledex.model.Koth;
import com.dorledex.scheduler.ReflectivePluginScheduler;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Waves check once a second (20 ticks): the first comes after first-wave-delay checks, then one
 * every interval, each amount-increase-per-wave larger, never past max-alive-mobs.
 */
class MobWaveServiceTest {
    @TempDir
    Path folder;
    private StandInFixture fixture;
    private MobWaveService waves;
    private Koth koth;

    @BeforeEach
    void start() throws Exception {
        fixture = new StandInFixture(folder, Map.of("config.yml", """
                difficulty:
                  enabled: true
                  mobs:
                    first-wave-delay: 2
                    interval: 5
                    amount-per-wave: 2
                    amount-increase-per-wave: 1
                    types: [vanilla:zombie, nonsense]
                """, "koths.yml", """
                koths:
                  arena:
                    region: {world: world, min-x: -5, min-y: 60, min-z: -5, max-x: 5, max-y: 70, max-z: 5}
                """));
        KothManager kothManager = new KothManager(fixture.config);
        kothManager.reload();
        koth = kothManager.find("arena").orElseThrow();
        koth.start();
        waves = new MobWaveService(fixture.plugin, fixture.config, new ReflectivePluginScheduler(fixture.plugin),
                fixture.textService(), kothManager);
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    /**
     * Ticks add up across calls, so each call advances further from where the last one left off.
     * mobsAfter(1) then mobsAfter(1) means seconds 1 and 2.
     */
    private long mobsAfter(int seconds) {
        fixture.server.tick(seconds * 20);
        return fixture.server.getWorld("world").getEntities().stream().filter(Mob.class::isInstance).count();
    }

    @Test
    void theFirstWaveWaitsForTheDelayAndLaterWavesGrowEachInterval() {
        // With delay 2, interval 5 and amount 2 plus 1: second 1 gives 0 mobs, second 2 gives the
        // first wave of 2, second 6 still gives 2, and second 7 adds a wave of 3 for 5 in total.
        waves.start(koth);
        assertEquals(0, mobsAfter(1));
        assertEquals(2, mobsAfter(1));
        assertEquals(2, mobsAfter(4));
        assertEquals(5, mobsAfter(1));
    }

    @Test
    void aWaveStoppedByTheAliveCapDoesNotCount() {
        // With a cap of 2, the wave at second 7 can't spawn. After raising the cap, second 12 adds
        // 3, so the skipped wave kept its size of 3 instead of being counted as spent.
        fixture.config.config().set("difficulty.mobs.max-alive-mobs", 2);
        waves.start(koth);
        assertEquals(2, mobsAfter(7));
        fixture.config.config().set("difficulty.mobs.max-alive-mobs", 20);
        assertEquals(5, mobsAfter(5));
    }

    @Test
    void aPausedKothHoldsTheClock() {
        waves.start(koth);
        // Five paused seconds spawn nothing. After unpausing, the 2-second delay starts over: 0
        // after one second and 2 after two.
        koth.paused(true);
        assertEquals(0, mobsAfter(5));
        koth.paused(false);
        assertEquals(0, mobsAfter(1));
        assertEquals(2, mobsAfter(1));
    }

    @Test
    void stoppingRemovesTheWaveMobsAndTheWaves() {
        waves.start(koth);
        assertEquals(2, mobsAfter(2));
        // Stopping removes the live mobs and ends the schedule, so ten more seconds bring nothing.
        waves.stop(koth);
        assertEquals(0, mobsAfter(10));
    }
}
