/*
 * Drives /dorledex through a full DorleDexServer as an ordinary player and asserts the exact lines
 * that player sees in chat, in inventories, in the sidebar and in the action bar. Each test starts
 * a fresh server in a temporary folder with Steve joined, and closes it afterwards. Replies come
 * in Spanish with the '[DorleDex]' prefix unless a language is chosen or the client's locale gives
 * another. The bundled example KOTH exists from the start, others are added with addKoth, and time
 * passes through dex.tick.
 */
package com.dorledex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Jobs 1-8: what a player does with /dorledex, and the dispatcher rules those commands rest on. */
final class PlayerCommandsJobTest {
    /** A KOTH away from spawn that a lone player wins in one capture tick. */
    private static final String HILL = """
            region: {world: world, min-x: 20, min-y: 64, min-z: 20, max-x: 26, max-y: 70, max-z: 26}
            center: {world: world, x: 23.5, y: 65.0, z: 23.5}
            capture: {required-seconds: 1}
            """;

    @TempDir
    Path folder;
    private DorleDexServer dex;
    private StandInPlayer steve;

    @BeforeEach
    void start() {
        dex = new DorleDexServer(folder);
        steve = dex.join("Steve", false);
    }

    @AfterEach
    void stop() {
        dex.close();
    }

    private void addKoth(String id, String yaml) {
        dex.write("koths/" + id + ".yml", yaml);
        // The console reload is what turns the newly written file into a KOTH for the commands
        // that follow.
        dex.console("dorledex reload");
    }

    @Test
    void job1HelpListsTheSubcommandsThePlayerMayUse() {
        // Only the subcommands open to Steve appear, so admin ones such as create are absent, and
        // the aliases sb and ab each get a line of their own.
        assertEquals(List.of("chat: [DorleDex] Comandos de DorleDex:", "chat: [DorleDex] /dorledex help",
                "chat: [DorleDex] /dorledex menu", "chat: [DorleDex] /dorledex language", "chat: [DorleDex] /dorledex stats",
                "chat: [DorleDex] /dorledex top", "chat: [DorleDex] /dorledex list", "chat: [DorleDex] /dorledex info",
                "chat: [DorleDex] /dorledex teleport", "chat: [DorleDex] /dorledex scoreboard",
                "chat: [DorleDex] /dorledex toggleboard", "chat: [DorleDex] /dorledex sb",
                "chat: [DorleDex] /dorledex actionbar", "chat: [DorleDex] /dorledex ab"), dex.as(steve, "dorledex"));
    }

    @Test
    void job2MenuOpensTheMainMenu() {
        List<String> seen = dex.as(steve, "dorledex menu");
        // The opening line comes first and the item lines after it, so the beacon at slot 10 is
        // looked up with contains rather than by index.
        assertEquals("inventory: open DorleDex (27 slots)", seen.get(0));
        assertTrue(seen.contains("item: 10 BEACON x1 \"KOTHs\" [Todos los KOTHs y el próximo.]"), seen::toString);
    }

    // A short code is understood as the full one.
    @Test
    void job3LanguageChangesTheTextsOfLaterReplies() {
        assertEquals(List.of("chat: [DorleDex] Language changed to en."), dex.as(steve, "dorledex language en"));
        // The stats reply is already in English, so the choice holds for the replies that follow
        // it.
        assertEquals(List.of("chat: [DorleDex] Wins: 0 | Participations: 0 | Points: 0"), dex.as(steve, "dorledex stats"));
    }

    // Job 3, without a choice: the client's locale, until the player chooses.
    @Test
    void theClientsLocaleGivesTheLanguageUntilAChoiceIsSaved() {
        // The third argument is the client locale; the lower-case en_us and ru_ru still pick
        // English and Russian.
        StandInPlayer ada = dex.join("Ada", false, "en_us");
        StandInPlayer ivan = dex.join("Ivan", false, "ru_ru");
        assertEquals(List.of("chat: [DorleDex] Wins: 0 | Participations: 0 | Points: 0"), dex.as(ada, "dorledex stats"));
        assertEquals(List.of("chat: [DorleDex] Победы: 0 | Участия: 0 | Очки: 0"), dex.as(ivan, "dorledex stats"));
        // Once Ivan saves Spanish, his Russian locale no longer decides the language.
        dex.as(ivan, "dorledex language es");
        assertEquals(List.of("chat: [DorleDex] Victorias: 0 | Participaciones: 0 | Puntos: 0"), dex.as(ivan, "dorledex stats"));
    }

    // Job 3, from the language menu.
    @Test
    void choosingInTheLanguageMenuChangesTheLanguageAndClosesIt() {
        assertEquals("inventory: open Idioma (27 slots)", dex.as(steve, "dorledex language").get(0));
        // Slot 11 holds English; the reply names the full code en_US, and the menu closes on the
        // same click.
        List<String> seen = dex.click(steve, 11, ClickType.LEFT);
        assertEquals(List.of("chat: [DorleDex] Language changed to en_US.", "inventory: close Idioma"), seen);
    }

    // The statistics are kept in storage and come back when the player joins again.
    @Test
    void job4StatsShowWhatThePlayerDidAndSurviveARejoin() {
        // Steve stands at spawn, inside the example region (-5..5 on x and z), so twenty ticks of
        // a run give him one participation but no win.
        dex.console("dorledex start example");
        dex.tick(20);
        dex.console("dorledex stop example");
        dex.server.quit(steve);
        // settle runs between the quit and the rejoin, so the new player object reads the
        // statistics stored for Steve.
        dex.settle();
        StandInPlayer back = dex.join("Steve", false);
        assertEquals(List.of("chat: [DorleDex] Victorias: 0 | Participaciones: 1 | Puntos: 0"), dex.as(back, "dorledex stats"));
    }

    // Alex only scores capture points, Steve wins; wins rank only winners.
    @Test
    void job5TopRanksByPointsOrByWins() {
        addKoth("hill", HILL);
        // Field captures by points, at 40 a second against 1000 required, so it cannot be won in
        // the one second it runs.
        addKoth("field", """
                region: {world: world, min-x: 40, min-y: 64, min-z: 40, max-x: 46, max-y: 70, max-z: 46}
                center: {world: world, x: 43.5, y: 65.0, z: 43.5}
                capture: {mode: POINTS, required-points: 1000, points-per-second: 40}
                """);
        StandInPlayer alex = dex.join("Alex", false);
        // (43, 64, 43) lies inside field's region, which spans 40..46 on x and z.
        dex.move(alex, 43, 64, 43);
        dex.console("dorledex start field");
        // Twenty ticks are one second, so Alex ends field with 40 points and no win.
        dex.tick(20);
        dex.console("dorledex stop field");
        dex.move(steve, 23, 64, 23);
        dex.console("dorledex start hill");
        // Hill needs one second of capture, so Steve wins it well within 1200 ticks.
        dex.tick(1200);
        dex.settle();
        // The default ranking is by points: Alex's 40 come before Steve's 10, although Steve holds
        // the only win.
        assertEquals(List.of("chat: [DorleDex] Clasificación:", "chat: [DorleDex] #1 Alex - 40 puntos, 0 victorias",
                "chat: [DorleDex] #2 Steve - 10 puntos, 1 victorias"), dex.as(steve, "dorledex top"));
        // Ranked by wins, Alex is left out because he has none.
        assertEquals(List.of("chat: [DorleDex] Clasificación:", "chat: [DorleDex] #1 Steve - 10 puntos, 1 victorias"),
                dex.as(steve, "dorledex top victorias"));
    }

    @Test
    void job6ListAndInfoDescribeTheKoths() {
        assertEquals(List.of("chat: [DorleDex] KOTHs:", "chat: [DorleDex] - Example (example) Inactivo"), dex.as(steve, "dorledex list"));
        assertEquals(List.of("chat: [DorleDex] Example (example)", "chat: Estado: Inactivo", "chat: Mundo: world (1, 64, 1)",
                "chat: Captura: Tiempo - 300 segundos", "chat: Próxima partida: N/A"), dex.as(steve, "dorledex info example"));
    }

    // Job 6: an editor also gets the region summary.
    @Test
    void infoAddsTheRegionForEditors() {
        steve.grant("dorledex.admin.edit", true);
        List<String> seen = dex.as(steve, "dorledex info example");
        // An editor gets ten lines instead of five; the seventh is the region summary.
        assertEquals(10, seen.size(), seen::toString);
        assertEquals("chat: Desde -5, 64, -5 hasta 5, 70, 5", seen.get(6));
    }

    @Test
    void job7TeleportTakesThePlayerToTheCentre() {
        addKoth("hill", HILL);
        assertEquals(List.of("chat: [DorleDex] Te has teletransportado a hill."), dex.as(steve, "dorledex teleport hill"));
        assertEquals(23.5, steve.getLocation().getX());
        assertEquals(65.0, steve.getLocation().getY());
    }

    // Job 7: a centre in a world that is not loaded.
    @Test
    void teleportRefusesACentreInAnUnloadedWorld() {
        // Only the centre moves to the unloaded nether world; the region stays in world.
        addKoth("far", HILL.replace("center: {world: world", "center: {world: nether"));
        assertEquals(List.of("chat: [DorleDex] El mundo del KOTH far no está cargado."), dex.as(steve, "dorledex teleport far"));
        // Steve keeps his spawn x of 0.5, so no teleport happened.
        assertEquals(0.5, steve.getLocation().getX());
    }

    // Toggled off, the player gets no sidebar and no action bar while a KOTH runs; on again, they come back.
    @Test
    void job8HudTogglesHideAndShowTheSidebarAndActionBar() {
        assertEquals(List.of("chat: Scoreboard desactivado."), dex.as(steve, "dorledex sb"));
        assertEquals(List.of("chat: ActionBar desactivado."), dex.as(steve, "dorledex actionbar"));
        dex.console("dorledex start example");
        // watch collects what Steve is sent while its action runs; the 40 ticks of a running KOTH
        // send him neither sidebar nor action bar lines.
        List<String> hidden = dex.watch(steve, () -> dex.tick(40));
        assertFalse(hidden.stream().anyMatch(line -> line.startsWith("sidebar:") || line.startsWith("actionbar:")), hidden::toString);
        List<String> shown = dex.watch(steve, () -> {
            // toggleboard and ab switch the two back on; they run inside watch so that their
            // replies are captured along with the HUD lines.
            dex.server.playerCommand(steve, "dorledex toggleboard");
            dex.server.playerCommand(steve, "dorledex ab");
            dex.tick(40);
        });
        assertTrue(shown.containsAll(List.of("chat: Scoreboard activado.", "chat: ActionBar activado.")), shown::toString);
        assertTrue(shown.contains("sidebar: 7 KOTH: Example"), shown::toString);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("actionbar: Example | Steve")), shown::toString);
    }

    @Test
    void unknownSubcommandsAndMissingNodesAreRefused() {
        // FLY is echoed in lower case in the refusal.
        assertEquals(List.of("chat: [DorleDex] Subcomando desconocido: fly. Usa /dorledex help."), dex.as(steve, "dorledex FLY"));
        // create needs an admin node that Steve lacks.
        assertEquals(List.of("chat: [DorleDex] No tienes permiso para hacer eso."), dex.as(steve, "dorledex create hill"));
        // Granting a node as false takes away one that Steve has by default, and list is then
        // refused as well.
        steve.grant("dorledex.player.list", false);
        assertEquals(List.of("chat: [DorleDex] No tienes permiso para hacer eso."), dex.as(steve, "dorledex list"));
    }

    @Test
    void theAliasesFromPluginYmlRunTheSameCommand() {
        assertEquals(List.of("chat: [DorleDex] KOTHs:", "chat: [DorleDex] - Example (example) Inactivo"), dex.as(steve, "koth list"));
        // ak gives the same two lines as the koth alias.
        assertEquals(2, dex.as(steve, "ak list").size());
    }

    @Test
    void missingAndUnknownIdsAreReported() {
        assertEquals(List.of("chat: [DorleDex] Falta el argumento: id"), dex.as(steve, "dorledex info"));
        assertEquals(List.of("chat: [DorleDex] No existe el KOTH nope."), dex.as(steve, "dorledex teleport nope"));
    }

    @Test
    void playerOnlySubcommandsRefuseTheConsole() {
        // The console has no chat, so its reply is looked up among the printed output.
        dex.console("dorledex stats");
        assertEquals(1, dex.printed("Solo un jugador puede usar esto.").size());
    }

    @Test
    void adminMenusNeedTheAdminMenuNode() {
        String refused = "chat: [DorleDex] No tienes permiso para hacer eso.";
        // Both admin menus need dorledex.admin.menu; the mixed-case Admin-Menu is refused in the
        // same way as rewards-editor.
        assertEquals(List.of(refused), dex.as(steve, "dorledex menu Admin-Menu"));
        assertEquals(List.of(refused), dex.as(steve, "dorledex menu rewards-editor"));
        steve.grant("dorledex.admin.menu", true);
        assertEquals("inventory: open DorleDex · Administración (27 slots)", dex.as(steve, "dorledex menu admin-menu").get(0));
    }

    @Test
    void anUnknownMenuIsNamed() {
        assertEquals(List.of("chat: [DorleDex] No existe el menú nothere."), dex.as(steve, "dorledex menu nothere"));
    }

    @Test
    void anUnavailableLanguageIsRefusedAndTheOldOneKept() {
        // The refusal lists the three available codes, and the next list reply is still in
        // Spanish.
        assertEquals(List.of("chat: [DorleDex] Idioma no disponible: fr_FR. Usa en_US, es_ES o ru_RU."), dex.as(steve, "dorledex language fr_FR"));
        assertEquals("chat: [DorleDex] - Example (example) Inactivo", dex.as(steve, "dorledex list").get(1));
    }

    @Test
    void tabCompletionOffersOnlyPermittedSubcommands() {
        // Only the permitted subcommands that start with 't' are offered, in the order shown.
        assertEquals(List.of("top", "teleport", "toggleboard"), dex.server.tabComplete(steve, "dorledex t"));
        StandInPlayer admin = dex.join("Admin", true);
        // For create, the admin is offered suggested ids rather than existing ones; start
        // completes 'ex' to the example KOTH.
        assertEquals(List.of("spawn", "arena", "koth_1", "evento"), dex.server.tabComplete(admin, "dorledex create "));
        assertEquals(List.of("example"), dex.server.tabComplete(admin, "dorledex start ex"));
    }
}
