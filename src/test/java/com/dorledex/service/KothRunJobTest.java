/*
 * Tests the life cycle of a KOTH run driven by console commands and the admin's menu, and the
 * capture rules as players' sidebars show them. start joins an admin, who waits at 40,64,40, and
 * Steve, who stands at spawn inside the region. capture edits one capture setting in
 * koths/example.yml and reloads. sidebar and progress read scoreboard lines, while runStatus and
 * runProgress read the status button in slot 4 of the admin's open menu. The tests also cover
 * refused state changes, failed starts, silent ends through reset and reload, and who counts as a
 * capturer.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInScoreboard;

/**
 * Jobs 19 and 20: an admin starts, pauses, resumes, resets and stops the bundled "example" KOTH
 * (region -5..5, 64..70, -5..5), and players capture it by standing inside.
 */
final class KothRunJobTest {
    /**
     * Every chat message from the plugin starts with this prefix.
     */
    private static final String PREFIX = "chat: [DorleDex] ";

    @TempDir
    Path folder;
    private DorleDexServer dex;
    private StandInPlayer admin;
    private StandInPlayer steve;

    /** The admin waits outside; Steve joins at spawn, inside the example region. */
    @BeforeEach
    void start() {
        dex = new DorleDexServer(folder);
        admin = dex.join("Admin", true);
        dex.move(admin, 40, 64, 40);
        steve = dex.join("Steve", false);
    }

    @AfterEach
    void stop() {
        dex.close();
    }

    /**
     * edit changes only the file, and the console reload makes the running plugin use the new
     * value.
     */
    private void capture(String path, Object value) {
        dex.edit("koths/example.yml", "capture." + path, value);
        dex.console("dorledex reload");
    }

    /** The sidebar line the player sees now for that label, e.g. "Progreso" gives "4 Progreso: 2/300". */
    private static String sidebar(StandInPlayer player, String label) {
        // Returns none when no line has the label, so a missing line fails with a readable value.
        return ((StandInScoreboard) player.getScoreboard()).sidebar().stream()
                .filter(line -> line.contains(label + ":")).findFirst().orElse("none");
    }

    /** The capture progress the player's sidebar shows now (the N of "Progreso: N/300"). */
    private static int progress(StandInPlayer player) {
        String line = sidebar(player, "Progreso");
        // If the label is missing, the substring call throws and fails the test.
        return Integer.parseInt(line.substring(line.indexOf(": ") + 2, line.indexOf('/')));
    }

    /** The status button of the admin's open run menu (koth-run-actions). */
    private String runStatus() {
        // String.valueOf turns an empty slot into the text null instead of throwing.
        return String.valueOf(admin.getOpenInventory().getTopInventory().getItem(4));
    }

    /** The "Progreso: N/300 segundos" part of that button. */
    private String runProgress() {
        String status = runStatus();
        // Throws if the button text lacks either marker.
        return status.substring(status.indexOf("Progreso: "), status.indexOf(" | Tiempo"));
    }

    private static List<String> chat(List<String> seen) {
        // Keeps only chat lines and drops action bar, sidebar and other output.
        return seen.stream().filter(line -> line.startsWith("chat: ")).toList();
    }

    @Test
    void job19AnAdminStartsPausesResumesAndStopsARun() {
        // A start answers the admin with the confirmation followed by the two start announcements.
        assertEquals(List.of(PREFIX + "KOTH Example iniciado.", PREFIX + "¡El KOTH Example ha comenzado!",
                PREFIX + "Para ir, usa /koth teleport example."), chat(dex.as(admin, "dorledex start example")));
        dex.as(admin, "dorledex edit example");
        // Clicking slot 25 of the edit menu opens the run menu that runStatus reads.
        dex.click(admin, 25, ClickType.LEFT);
        dex.tick(40);
        assertTrue(runStatus().startsWith("BEACON x1 \"Example: Capturando\" [Capturando: Steve | Progreso: "), runStatus());
        String progress = runProgress();
        assertEquals(List.of(PREFIX + "KOTH Example en pausa."), chat(dex.as(admin, "dorledex pause example")));
        // During 100 ticks of pause the progress text stays the same, and 40 ticks after resume it
        // has changed.
        dex.tick(100);
        assertTrue(runStatus().startsWith("BEACON x1 \"Example: Pausado\""), runStatus());
        assertEquals(progress, runProgress());
        assertEquals(List.of(PREFIX + "KOTH Example reanudado."), chat(dex.as(admin, "dorledex resume example")));
        dex.tick(40);
        assertNotEquals(progress, runProgress());
        // Steve receives exactly one chat line when the run stops.
        List<String> seen = dex.watch(steve, () -> dex.as(admin, "dorledex stop example"));
        assertEquals(List.of(PREFIX + "El KOTH Example se ha detenido."), chat(seen));
        assertTrue(runStatus().contains("\"Example: Detenido\""), runStatus());
    }

    @Test
    void aStepTheStateDoesNotAllowChangesNothing() {
        // Pause and stop on an idle KOTH, and start and resume on a running one, each give only
        // this line. The last two are filtered through chat because other output also arrives
        // while the run is going.
        String none = PREFIX + "No ha cambiado nada.";
        assertEquals(List.of(none), dex.as(admin, "dorledex pause example"));
        assertEquals(List.of(none), dex.as(admin, "dorledex stop example"));
        dex.as(admin, "dorledex start example");
        assertEquals(List.of(none), chat(dex.as(admin, "dorledex start example")));
        assertEquals(List.of(none), chat(dex.as(admin, "dorledex resume example")));
    }

    @Test
    void startRefusesADisabledKothOneWithoutRegionAndOneInAnUnloadedWorld() {
        dex.write("koths/plain.yml", "name: Plain\n");
        // The world nether is never created, so far's world is not loaded. example is turned off
        // through its file before the reload.
        dex.write("koths/far.yml", """
                region: {world: nether, min-x: 0, min-y: 64, min-z: 0, max-x: 4, max-y: 68, max-z: 4}
                center: {world: nether, x: 2.5, y: 64.0, z: 2.5}
                """);
        dex.edit("koths/example.yml", "enabled", false);
        dex.console("dorledex reload");
        assertEquals(List.of(PREFIX + "El KOTH example está desactivado."), dex.as(admin, "dorledex start example"));
        assertEquals(List.of(PREFIX + "El KOTH plain no tiene región."), dex.as(admin, "dorledex start plain"));
        assertEquals(List.of(PREFIX + "El mundo del KOTH far no está cargado."), dex.as(admin, "dorledex start far"));
    }

    @Test
    void resetAndReloadEndARunWithoutAnnouncement() {
        dex.console("dorledex start example");
        dex.tick(40);
        // Reset answers the admin but sends Steve no chat, and the second line of info then shows
        // the idle state.
        List<String> seen = dex.watch(steve, () -> assertEquals(List.of(PREFIX + "Progreso de Example reiniciado."),
                chat(dex.as(admin, "dorledex reset example"))));
        assertEquals(List.of(), chat(seen));
        assertEquals("chat: Estado: Inactivo", dex.as(admin, "dorledex info example").get(1));
        dex.console("dorledex start example");
        // A reload while the run is going also ends it without any announcement.
        seen = dex.watch(steve, () -> dex.console("dorledex reload"));
        assertEquals(List.of(), chat(seen));
        assertEquals("chat: Estado: Inactivo", dex.as(admin, "dorledex info example").get(1));
    }

    @Test
    void theRunMenuButtonsStartAndStopAndReportFailures() {
        dex.as(admin, "dorledex edit example");
        dex.click(admin, 25, ClickType.LEFT);
        // Slot 10 of the run menu starts the run and slot 13 stops it.
        assertTrue(chat(dex.click(admin, 10, ClickType.LEFT)).contains(PREFIX + "KOTH Example iniciado."));
        assertTrue(chat(dex.click(admin, 13, ClickType.LEFT)).contains(PREFIX + "KOTH Example detenido."));
        dex.as(admin, "dorledex edit example");
        // After slot 19 of the edit menu is clicked, the start button reports the KOTH as
        // disabled.
        dex.click(admin, 19, ClickType.LEFT);
        dex.click(admin, 25, ClickType.LEFT);
        assertEquals(List.of(PREFIX + "Error: KOTH is disabled: example"), chat(dex.click(admin, 10, ClickType.LEFT)));
    }

    @Test
    void job20APlayerStandingInTheRegionCapturesAndWins() {
        // Three seconds are required, and Steve is first moved outside so that nobody dominates
        // during the first 20 ticks.
        capture("required-seconds", 3);
        dex.move(steve, 30, 64, 30);
        dex.console("dorledex start example");
        dex.tick(20);
        assertEquals("5 Dominador: Nadie", sidebar(steve, "Dominador"));
        dex.move(steve, 1, 64, 1);
        dex.tick(20);
        assertEquals("6 Estado: Capturando", sidebar(steve, "Estado"));
        assertEquals("5 Dominador: Steve", sidebar(steve, "Dominador"));
        // The next 60 ticks are enough to finish the 3 seconds and win.
        List<String> seen = dex.watch(steve, () -> dex.tick(60));
        assertTrue(seen.contains(PREFIX + "Steve ha ganado el KOTH Example."), seen::toString);
    }

    @Test
    void leavingTheRegionDropsTheProgress() {
        dex.console("dorledex start example");
        // With the default settings, stepping outside puts the progress back to 0 and the status
        // back to Activo.
        dex.tick(40);
        assertTrue(progress(steve) > 0);
        dex.move(steve, 30, 64, 30);
        dex.tick(20);
        assertEquals("4 Progreso: 0/300", sidebar(steve, "Progreso"));
        assertEquals("6 Estado: Activo", sidebar(steve, "Estado"));
    }

    @Test
    void aTeleportOrAQuitEndsTheCaptureAndItsProgress() {
        // Even with reset-on-leave off and DECAY mode, a teleport or a quit ends the capture and
        // its progress instead of letting it decay.
        capture("reset-on-leave", false);
        capture("progress-mode", "DECAY");
        dex.console("dorledex start example");
        dex.tick(40);
        steve.teleport(new Location(steve.getWorld(), 2, 64, 2), PlayerTeleportEvent.TeleportCause.COMMAND);
        dex.tick(10);
        assertEquals("4 Progreso: 0/300", sidebar(steve, "Progreso"));
        dex.tick(40);
        dex.server.quit(steve);
        dex.tick(20);
        // After Steve quits his sidebar can't be read any more, so the admin's sidebar is checked.
        assertEquals("4 Progreso: 0/300", sidebar(admin, "Progreso"));
        assertEquals("5 Dominador: Nadie", sidebar(admin, "Dominador"));
    }

    @Test
    void twoPlayersInsideContestAndTheProgressWaits() {
        dex.console("dorledex start example");
        dex.tick(40);
        // The admin walks in, and the progress is read 10 ticks later. It must then stay the same
        // for the 60 contested ticks.
        dex.move(admin, 2, 64, 2);
        dex.tick(10);
        int held = progress(steve);
        dex.tick(60);
        assertEquals("6 Estado: Disputado", sidebar(steve, "Estado"));
        assertEquals(held, progress(steve));
        dex.move(admin, 40, 64, 40);
        dex.tick(40);
        // Once the admin leaves, Steve continues from the progress he kept.
        assertTrue(progress(steve) > held);
    }

    @Test
    void aContestWithResetBehaviourClearsTheProgress() {
        // RESET behaviour clears both the progress and the dominator as soon as a second player
        // enters.
        capture("contested-behavior", "RESET");
        dex.console("dorledex start example");
        dex.tick(40);
        dex.move(admin, 2, 64, 2);
        dex.tick(10);
        assertEquals("4 Progreso: 0/300", sidebar(steve, "Progreso"));
        assertEquals("5 Dominador: Nadie", sidebar(steve, "Dominador"));
    }

    @Test
    void withoutResetOnLeaveAndResetModeTheNextCapturerGoesOn() {
        // With reset-on-leave off and DECAY mode, the admin takes over from Steve, reaching at
        // least Steve's progress within 20 ticks.
        capture("reset-on-leave", false);
        capture("progress-mode", "DECAY");
        dex.console("dorledex start example");
        dex.tick(80);
        int before = progress(steve);
        dex.move(steve, 30, 64, 30);
        dex.move(admin, 2, 64, 2);
        dex.tick(20);
        assertEquals("5 Dominador: Admin", sidebar(admin, "Dominador"));
        assertTrue(before > 0 && progress(admin) >= before, before + " -> " + progress(admin));
    }

    @Test
    void tooFewPlayersDoNotCapture() {
        // With two players required, Steve alone leaves the status Activo. When the admin joins
        // him, the two show as contested rather than capturing.
        capture("minimum-players", 2);
        dex.console("dorledex start example");
        dex.tick(40);
        assertEquals("6 Estado: Activo", sidebar(steve, "Estado"));
        dex.move(admin, 2, 64, 2);
        dex.tick(20);
        assertEquals("6 Estado: Disputado", sidebar(steve, "Estado"));
    }

    @Test
    void bypassingSpectatingOrInvisiblePlayersDoNotCount() {
        // Steve bypasses, Alex spectates and Bob is invisible, all at spawn inside the region.
        // None of them counts, so nobody dominates and progress stays 0.
        steve.grant("dorledex.admin.bypass.capture", true);
        StandInPlayer alex = dex.join("Alex", false);
        alex.setGameMode(GameMode.SPECTATOR);
        StandInPlayer bob = dex.join("Bob", false);
        bob.setInvisible(true);
        dex.console("dorledex start example");
        dex.tick(40);
        assertEquals("5 Dominador: Nadie", sidebar(steve, "Dominador"));
        assertEquals("4 Progreso: 0/300", sidebar(steve, "Progreso"));
        // Once Bob is visible he alone counts, and the other two don't contest him.
        bob.setInvisible(false);
        dex.move(bob, 1, 64, 1);
        dex.tick(20);
        assertEquals("5 Dominador: Bob", sidebar(steve, "Dominador"));
        assertFalse(sidebar(steve, "Estado").contains("Disputado"));
    }
}
