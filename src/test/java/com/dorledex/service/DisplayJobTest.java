/*
 * Checks what players see of a running example KOTH. This covers who gets the boss bar and when it
 * hides, the action bar and sidebar text and how they work with TAB, the region outline particles,
 * the glowing BlockDisplay, and the helmet others see on the capturer. setUp builds a server with
 * the given plugins and rewrites config.yml with path and value pairs. run starts the KOTH from
 * the console and records one player's output for the given number of ticks. elsewhere puts a
 * player in a separate nether world to test visibility by world.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.BlockDisplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInBossBar;
import standin.StandInPlayer;

/** Jobs 32-34: what players see of the example KOTH: boss bar, HUD, outline, glow and armour. */
class DisplayJobTest {
    /**
     * The boss bar title right after start: the full 30 minutes left at 100%.
     */
    private static final String BAR = "KOTH: Example - 30m 0s (100%)";

    @TempDir
    Path folder;
    private DorleDexServer dex;

    private void setUp(List<String> plugins, Object... settings) {
        dex = new DorleDexServer(folder, plugins);
        dex.reload("config.yml", settings);
    }

    @AfterEach
    void close() {
        dex.close();
    }

    private List<String> run(StandInPlayer player, int ticks) {
        return dex.watch(player, () -> {
            dex.console("dorledex start example");
            dex.tick(ticks);
        });
    }

    private StandInPlayer elsewhere(String name) {
        StandInPlayer player = dex.join(name, false);
        // createWorld adds a second world, so this player is online but not in the KOTH's world.
        player.teleport(new Location(dex.server.createWorld("nether"), 0, 64, 0));
        return player;
    }

    private long glows() {
        // Counts BlockDisplay entities in the main world, which is how the zone glow is observed
        // here.
        return dex.server.getWorld("world").getEntities().stream().filter(BlockDisplay.class::isInstance).count();
    }

    @Test
    void job32PlayersInTheKothsWorldSeeItsBossBarUntilItStops() {
        setUp(List.of());
        StandInPlayer steve = dex.join("Steve", false);
        StandInPlayer far = elsewhere("Far");
        assertTrue(run(steve, 10).contains("bossbar: shown " + BAR));
        // Far, in another world, gets no boss bar under the default visibility.
        assertTrue(far.bossBars().isEmpty());
        assertTrue(dex.watch(steve, () -> dex.console("dorledex stop example")).stream()
                .anyMatch(line -> line.startsWith("bossbar: hidden KOTH: Example")));
    }

    @Test
    void job33TheActionBarAndSidebarFollowTheRunAndPauseTabWhileShown() {
        setUp(List.of("TAB"));
        StandInPlayer steve = dex.join("Steve", false);
        List<String> seen = run(steve, 20);
        assertTrue(seen.stream().anyMatch(line -> line.startsWith("actionbar: Example | Steve (")));
        // With TAB installed, showing the sidebar pauses TAB's scoreboard for Steve, and turning
        // the sidebar off with dorledex sb resumes it. Each change is logged once.
        assertTrue(seen.containsAll(List.of("sidebar: 7 KOTH: Example", "sidebar: 6 Estado: Capturando")));
        assertEquals(1, dex.printed("Steve tab: scoreboard paused").size());
        assertTrue(dex.as(steve, "dorledex sb").contains("chat: Scoreboard desactivado."));
        assertEquals(1, dex.printed("Steve tab: scoreboard resumed").size());
    }

    @Test
    void job34TheOutlineIsDrawnTheZoneGlowsAndOthersSeeTheCapturerInArmour() {
        setUp(List.of());
        StandInPlayer steve = dex.join("Steve", false);
        StandInPlayer admin = dex.join("Admin", true);
        dex.move(admin, 20, 64, 20);
        // The admin, standing outside the region, asks for the outline to be drawn for 5 seconds.
        assertEquals(List.of("chat: [DorleDex] Mostrando la región de example durante 5s."), dex.as(admin, "dorledex show example 5"));
        dex.tick(20);
        // Outline particles reach the admin within the 20 ticks.
        assertTrue(admin.particles() > 0);
        List<String> adminSaw = run(admin, 20);
        assertEquals(1, glows());
        // The admin sees Steve, the capturer, wearing a green leather helmet, while Steve himself
        // is sent no equipment lines.
        assertTrue(adminSaw.contains("equipment: Steve HEAD LEATHER_HELMET x1 colour=#00FF00"));
        assertTrue(steve.received().stream().noneMatch(line -> line.startsWith("equipment:")));
        adminSaw = dex.watch(admin, () -> dex.console("dorledex stop example"));
        // Stopping sends air for the head slot and removes the glow entity.
        assertTrue(adminSaw.contains("equipment: Steve HEAD AIR x1"));
        assertEquals(0, glows());
    }

    // The rules these jobs rest on.

    @Test
    void bossBarVisibilityPermissionAndProgressModeAreConfigurable() {
        // GLOBAL shows the bar in every world to holders of see.bar. CAPTURE mode makes the bar
        // follow capture progress instead of time.
        setUp(List.of(), "bossbar.visibility", "GLOBAL", "bossbar.permission", "see.bar", "bossbar.progress-mode", "CAPTURE");
        StandInPlayer far = elsewhere("Far");
        StandInPlayer steve = dex.join("Steve", false);
        steve.grant("see.bar", true);
        far.grant("see.bar", true);
        StandInPlayer denied = dex.join("Denied", false);
        // Denied lacks see.bar and stands outside the region, so he gets no bar.
        dex.move(denied, 20, 64, 20);
        run(steve, 10);
        dex.tick(30);
        // In CAPTURE mode the bar shows a low percentage of capture progress, not the 100% of time
        // left.
        assertTrue(((StandInBossBar) steve.bossBars().get(0)).shown().endsWith(" (1%)"));
        assertEquals(1, far.bossBars().size());
        assertTrue(denied.bossBars().isEmpty());
        dex.console("dorledex stop example");
        // PARTICIPANTS limits the bar to those taking part: Steve at spawn still gets one and Far
        // gets none. Steve's single bar also shows that the stop removed the earlier one.
        dex.reload("config.yml", "bossbar.visibility", "PARTICIPANTS");
        run(steve, 10);
        assertEquals(1, steve.bossBars().size());
        assertTrue(far.bossBars().isEmpty());
    }

    @Test
    void theActionBarNamesTheNearestRunningKoth() {
        setUp(List.of());
        // A second KOTH, hill, with x and z from 100 to 106, is written to disk and loaded by the
        // reload command.
        dex.write("koths/hill.yml", "name: Hill\nregion: {world: world, min-x: 100, min-y: 64, min-z: 100, max-x: 106, max-y: 70, max-z: 106}\n");
        dex.console("dorledex reload");
        StandInPlayer ned = dex.join("Ned", false);
        // Ned at 103,64,94 is 6 blocks from hill's edge at z=100 and far from example. His action
        // bar therefore names Hill, with no capturer.
        dex.move(ned, 103, 64, 94);
        List<String> seen = dex.watch(ned, () -> {
            dex.console("dorledex start example");
            dex.console("dorledex start hill");
            dex.tick(20);
        });
        assertTrue(seen.stream().anyMatch(line -> line.startsWith("actionbar: KOTH Hill | Nadie capturando")), seen::toString);
    }

    @Test
    void theActionBarUsesTheContestedFormatAndSkipsKothsOutOfRange() {
        // With a 30-block range, Far at 100,64,100 gets no action bar. Steve and Alex both join at
        // spawn inside the region, which makes the run contested.
        setUp(List.of(), "actionbar.max-distance-blocks", 30);
        StandInPlayer steve = dex.join("Steve", false);
        dex.join("Alex", false);
        StandInPlayer far = dex.join("Far", false);
        dex.move(far, 100, 64, 100);
        List<String> seen = run(steve, 20);
        assertTrue(seen.stream().anyMatch(line -> line.startsWith("actionbar: DISPUTADO! Example")));
        assertTrue(far.received().stream().noneMatch(line -> line.startsWith("actionbar:")));
    }
}
