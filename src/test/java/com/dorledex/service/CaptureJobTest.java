/*
 * Runs the bundled example KOTH from start to end and checks how a run ends and what players see.
 * The cases are a capture win with its rewards and stats, a points win in survival mode, a
 * deathmatch walled in with barriers, a timeout with or without a winner, and announcements
 * filtered by permission and config switches. setUp rewrites koths/example.yml with path and value
 * pairs. Each test then joins players, starts the KOTH from the console and advances ticks,
 * recording output through watch. outlast sleeps in real time before ticking, so the timeout tests
 * take over a second each.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/**
 * Jobs 21-24: a run of the bundled example KOTH (which holds the spawn, where players join) ends
 * with a winner, by timeout or in a deathmatch, and is announced.
 */
class CaptureJobTest {
    /**
     * Expected chat lines for Steve's win and for the end of a run, shared by several tests.
     */
    private static final String WIN = "chat: [DorleDex] Steve ha ganado el KOTH Example.";
    private static final String FINISHED = "chat: [DorleDex] El KOTH Example ha terminado.";

    @TempDir
    Path folder;
    private DorleDexServer dex;

    /** A server whose example KOTH has these settings (pairs of YAML path and value). */
    private void setUp(Object... kothSettings) {
        // A new server in the temporary folder for each test, which close shuts down after the
        // test.
        dex = new DorleDexServer(folder);
        dex.reload("koths/example.yml", kothSettings);
    }

    @AfterEach
    void close() {
        dex.close();
    }

    /** Waits until the KOTH's event time (1 s) has passed, then ticks one capture check more. */
    private void outlast() {
        try {
            // 1_100 ms leaves 100 ms beyond the one-second event duration that the timeout tests
            // set.
            Thread.sleep(1_100);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag instead of dropping it; the ticks below still run.
            Thread.currentThread().interrupt();
        }
        dex.tick(12);
    }

    @Test
    void job21TheCapturerWinsIsRewardedAndTheWinIsRecorded() {
        // Two required seconds let Steve, standing at spawn inside the region, win within the 60
        // ticks.
        setUp("capture.required-seconds", 2);
        StandInPlayer steve = dex.join("Steve", false);
        List<String> seen = dex.watch(steve, () -> {
            dex.console("dorledex start example");
            dex.tick(60);
        });
        // The win gives the default rewards: five diamonds in slot 0 and 100 experience.
        assertTrue(seen.containsAll(List.of(WIN, "chat: [DorleDex] ¡Has ganado el KOTH Example!",
                "item: own 0 DIAMOND x5", "exp: +100 (100)", FINISHED)));
        // Stats record one win and one participation, and the capture win adds 10 points.
        assertEquals(List.of("chat: [DorleDex] Victorias: 1 | Participaciones: 1 | Puntos: 10"),
                dex.as(steve, "dorledex stats"));
        List<String> history = dex.as(dex.join("Admin", true), "dorledex history");
        assertEquals("chat: [DorleDex] Últimos ganadores:", history.get(0));
        // Only the end of the history entry is compared, because its start is not fixed by the
        // test.
        assertTrue(history.get(1).endsWith(" Example - Steve"));
    }

    @Test
    void job22InSurvivalModeEveryoneScoresNobodyFightsAndTheLeaderWins() {
        // In POINTS mode 3 points win, and survival-mode changes both fighting and who scores.
        setUp("capture.mode", "POINTS", "capture.required-points", 3, "survival-mode", true);
        StandInPlayer steve = dex.join("Steve", false);
        StandInPlayer alex = dex.join("Alex", false);
        // Alex waits outside at 20,64,20 for the first 20 ticks and only then walks in, so Steve
        // is ahead.
        dex.move(alex, 20, 64, 20);
        dex.console("dorledex start example");
        dex.tick(20);
        List<String> alexSaw = dex.watch(alex, () -> {
            dex.move(alex, 1, 64, 1);
            // Alex hitting Steve during the run is cancelled, because survival mode stops players
            // from fighting.
            EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(alex, steve, 5);
            dex.server.getPluginManager().callEvent(hit);
            assertTrue(hit.isCancelled());
            dex.tick(60);
        });
        // Alex sees Steve's win and a thank-you line. His stats show a participation and 2 points
        // but no win, so players who don't win still score.
        assertTrue(alexSaw.contains(WIN));
        assertTrue(alexSaw.contains("chat: [DorleDex] Gracias por participar en el KOTH Example."));
        assertEquals(List.of("chat: [DorleDex] Victorias: 0 | Participaciones: 1 | Puntos: 2"),
                dex.as(alex, "dorledex stats"));
    }

    @Test
    void job23AtTheEndOfTimeTwoFightersAreWalledInUntilAKillDecides() {
        // A one-second run, together with deathmatch enabled in config.yml, turns the timeout into
        // sudden death between the two players inside.
        setUp("capture.event-duration-seconds", 1);
        dex.reload("config.yml", "deathmatch.enabled", true);
        StandInPlayer steve = dex.join("Steve", false);
        StandInPlayer alex = dex.join("Alex", false);
        dex.console("dorledex start example");
        List<String> seen = dex.watch(steve, this::outlast);
        assertTrue(seen.contains("chat: [DorleDex] ¡Muerte súbita! El último en pie gana Example (300s)."));
        // Block 6,64,0 lies just outside the region edge at x=5, and this is where the barrier
        // wall appears.
        assertEquals(Material.BARRIER, dex.server.getWorld("world").getBlockAt(6, 64, 0).getType());
        // The move out to x=10 is refused with an action bar message, and Steve stays at x=0.5.
        assertTrue(dex.move(steve, 10, 64, 0).contains("actionbar: No puedes hacer eso durante la muerte súbita."));
        assertEquals(0.5, steve.getLocation().getX());
        // Steve takes damage from Alex equal to his full health. Alex is then the last one
        // standing and wins, and the barrier is cleared.
        seen = dex.watch(alex, () -> steve.hurt(steve.getHealth(), alex));
        assertTrue(seen.contains("chat: [DorleDex] Alex ha ganado el KOTH Example."));
        assertEquals(Material.AIR, dex.server.getWorld("world").getBlockAt(6, 64, 0).getType());
    }

    @Test
    void job24OnlyHoldersOfTheNotificationNodeHearTheRun() {
        setUp("capture.required-seconds", 1);
        StandInPlayer steve = dex.join("Steve", false);
        StandInPlayer quiet = dex.join("Quiet", false);
        // Quiet loses the notification node and is moved outside the region, so he is not the
        // capturer and only the announcements could reach him.
        quiet.grant("dorledex.player.notifications", false);
        dex.move(quiet, 20, 64, 20);
        List<String> heard = dex.watch(quiet, () -> {
            dex.console("dorledex start example");
            dex.tick(40);
        });
        assertTrue(steve.received().containsAll(List.of("chat: [DorleDex] ¡El KOTH Example ha comenzado!",
                "chat: [DorleDex] Para ir, usa /koth teleport example.", WIN, FINISHED)));
        // Quiet receives no chat line at all during the run.
        assertTrue(heard.stream().noneMatch(line -> line.startsWith("chat:")));
    }

    // The rules these jobs rest on.

    @Test
    void withoutAwardOrWithoutProgressTheTimeoutFinishesWithNoWinner() {
        // With the award switch off, the timeout ends the run with no winner even though Steve
        // captured for 30 ticks.
        setUp("capture.event-duration-seconds", 1, "capture.award-highest-progress-on-timeout", false);
        StandInPlayer steve = dex.join("Steve", false);
        dex.console("dorledex start example");
        dex.tick(30);
        List<String> seen = dex.watch(steve, this::outlast);
        assertTrue(seen.contains(FINISHED) && !seen.contains(WIN));

        // With the award switch back on but Steve moved outside before the start, nobody has
        // progress. There is again no winner, and the history holds only its header.
        dex.reload("koths/example.yml", "capture.award-highest-progress-on-timeout", true);
        dex.move(steve, 20, 64, 20);
        dex.console("dorledex start example");
        seen = dex.watch(steve, this::outlast);
        assertTrue(seen.contains(FINISHED) && !seen.contains(WIN));
        assertEquals(List.of("chat: [DorleDex] Últimos ganadores:"), dex.as(dex.join("Admin", true), "dorledex history"));
    }

    @Test
    void theTimeoutAwardsTheHighestProgress() {
        // The award switch is left at its default, so the timeout gives the win to Steve, the only
        // player with progress, together with the diamonds.
        setUp("capture.event-duration-seconds", 1);
        StandInPlayer steve = dex.join("Steve", false);
        dex.console("dorledex start example");
        dex.tick(30);
        List<String> seen = dex.watch(steve, this::outlast);
        assertTrue(seen.contains(WIN) && seen.contains("item: own 0 DIAMOND x5"));
    }

    @Test
    void aPointsWinAddsTheCapturedPointsInsteadOfTheWinPoints() {
        // Two points per second against 3 required: the stats show 3 points for the win, not the
        // 10 that the capture win in job 21 gives.
        setUp("capture.mode", "POINTS", "capture.required-points", 3, "capture.points-per-second", 2.0);
        StandInPlayer steve = dex.join("Steve", false);
        dex.console("dorledex start example");
        dex.tick(40);
        dex.settle();
        assertEquals(List.of("chat: [DorleDex] Victorias: 1 | Participaciones: 1 | Puntos: 3"),
                dex.as(steve, "dorledex stats"));
    }

    @Test
    void anUnknownRewardGroupFallsBackToTheDefaultWithOneWarning() {
        // Both listed groups are unknown. The diamonds of the fallback group arrive once although
        // two groups were listed, and the warning for 'nope' is printed once.
        setUp("capture.required-seconds", 1, "rewards", List.of("nope", "nope2"));
        StandInPlayer steve = dex.join("Steve", false);
        dex.console("dorledex start example");
        dex.tick(40);
        dex.settle();
        assertEquals(1, steve.received().stream().filter("item: own 0 DIAMOND x5"::equals).count());
        assertEquals(1, dex.printed("Grupo de recompensas 'nope' no válido para KOTH example. Se usará 'winner'.").size());
    }

    @Test
    void eachAnnouncementSwitchSilencesItsOwnAndABlankPermissionReachesAll() {
        setUp("capture.required-seconds", 1);
        // Turning announcements.start off hides only the start line. An empty
        // announcements.permission lets Quiet, who lacks the notification node, hear the win and
        // finish lines.
        dex.reload("config.yml", "announcements.start", false, "announcements.permission", "");
        StandInPlayer quiet = dex.join("Quiet", false);
        quiet.grant("dorledex.player.notifications", false);
        List<String> heard = dex.watch(quiet, () -> {
            dex.console("dorledex start example");
            dex.tick(40);
        });
        assertFalse(heard.contains("chat: [DorleDex] ¡El KOTH Example ha comenzado!"));
        assertTrue(heard.containsAll(List.of("chat: [DorleDex] Quiet ha ganado el KOTH Example.",
                "chat: [DorleDex] El KOTH Example ha terminado.")));

        // With announcements.enabled false, none of the three announcements reaches Quiet.
        dex.reload("config.yml", "announcements.enabled", false);
        heard = dex.watch(quiet, () -> {
            dex.console("dorledex start example");
            dex.tick(40);
        });
        assertTrue(heard.stream().noneMatch(line -> line.contains("ha comenzado") || line.contains("ha ganado el")
                || line.contains("ha terminado")));
    }
}
