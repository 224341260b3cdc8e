/*
 * Drives the KOTH editing commands as an operator and compares what the admin receives with exact
 * texts. Each line is tagged by kind, such as chat: or item:. The YAML the plugin saved is then
 * read back to check what was stored. Helpers hand out the plain wand and mark two corners with
 * it, move a hotbar slot into the hand, and keep only the chat lines once a running KOTH adds HUD
 * lines. Another helper rebuilds the small-caps form of the plugin's styled messages. Each test
 * gets its own server with an operator named Admin and the example KOTH.
 */
package com.dorledex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;
import com.dorledex.util.SmallCaps;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/**
 * Jobs 9-13 and 15-17: an admin defines KOTHs with commands and wands (the bundled "example",
 * kept in koths/example.yml, and new ones, kept in koths.yml), and the refusals on that way.
 */
final class KothDefinitionJobTest {
    /**
     * Start of each line sent through the plugin's prefix. Some replies, such as the region
     * summary and the barrier wand clicks, arrive without it.
     */
    private static final String PREFIX = "chat: [DorleDex] ";

    @TempDir
    Path folder;
    private DorleDexServer dex;
    private StandInPlayer admin;

    @BeforeEach
    void start() {
        dex = new DorleDexServer(folder);
        admin = dex.join("Admin", true);
    }

    @AfterEach
    void stop() {
        dex.close();
    }

    /** Marks two corners with the plain wand. */
    private void select(int x1, int y1, int z1, int x2, int y2, int z2) {
        // In an empty inventory the wand lands in slot 0. A second wand in the same test goes to
        // slot 1, which is why some tests call hold(1).
        dex.as(admin, "dorledex wand");
        hold(0);
        // A left click sets position 1 and a right click sets position 2, matching the wand's
        // lore.
        dex.interact(admin, true, x1, y1, z1);
        dex.interact(admin, false, x2, y2, z2);
    }

    private void hold(int slot) {
        // Puts the item from that slot into the main hand, so the clicks that follow are made with
        // that wand.
        admin.getInventory().setItemInMainHand(admin.getInventory().getItem(slot));
    }

    /** The chat lines only, without the HUD of a running KOTH. */
    private static List<String> chat(List<String> seen) {
        return seen.stream().filter(line -> line.startsWith("chat: ")).toList();
    }

    /** What say() shows for a text (tags included, as they steer small caps): the prefix, then the text in small caps. */
    private static String said(String text) {
        // Converts to small caps first and only then strips every <...> run. Text the plugin does
        // not treat as a tag, like <n>, must therefore be appended after this call.
        return PREFIX + SmallCaps.of(text).replaceAll("<[^>]*>", "");
    }

    @Test
    void job9CreateSavesTheWandSelectionAsANewKoth() {
        // The item line shows slot 0 and a single GOLDEN_AXE, with its lore lines joined by |.
        assertEquals(List.of("item: own 0 GOLDEN_AXE x1 \"Varita DorleDex\" [Clic izquierdo en un bloque: posición 1 | Clic derecho en un bloque: posición 2]",
                PREFIX + "Recibiste la varita de selección. Marca dos esquinas y usa /dorledex create [id]."), dex.as(admin, "dorledex wand"));
        hold(0);
        assertEquals(List.of(PREFIX + "Posición 1: 20, 64, 20 (world)"), dex.interact(admin, true, 20, 64, 20));
        assertEquals(List.of(PREFIX + "Posición 2: 26, 70, 26 (world)",
                PREFIX + "Selección lista. Usa /dorledex create [id] o /dorledex setregion [id]."), dex.interact(admin, false, 26, 70, 26));
        // The id is lower-cased, so Hill is stored and reported as hill.
        assertEquals(List.of(PREFIX + "KOTH hill creado."), dex.as(admin, "dorledex create Hill"));
        YamlConfiguration koths = dex.file("koths.yml");
        // Corners 20,64,20 and 26,70,26 are stored as the minimum and maximum on each axis.
        assertEquals(List.of(20, 64, 20, 26, 70, 26), List.of(koths.getInt("koths.hill.region.min-x"), koths.getInt("koths.hill.region.min-y"),
                koths.getInt("koths.hill.region.min-z"), koths.getInt("koths.hill.region.max-x"), koths.getInt("koths.hill.region.max-y"),
                koths.getInt("koths.hill.region.max-z")));
        // A new KOTH gets a disabled schedule whose first time is 20:00. The default true makes
        // the check fail if the key is missing.
        assertFalse(koths.getBoolean("koths.hill.schedule.enabled", true));
        assertEquals("20:00", koths.getMapList("koths.hill.schedule.times").get(0).get("time"));
        assertEquals(PREFIX + "- hill (hill) Inactivo", dex.as(admin, "dorledex list").get(2));
        // The selection is used up.
        assertEquals(List.of(PREFIX + "Primero marca dos esquinas con la varita de /dorledex wand."), dex.as(admin, "dorledex create hill2"));
    }

    @Test
    void createRefusesABadIdATakenIdAndNoSelection() {
        // The dot is not a letter, digit, - or _, so arena.2 is refused before any other check.
        assertEquals(List.of(PREFIX + "Id no válido: arena.2. Usa letras, números, - y _ (máximo 64)."), dex.as(admin, "dorledex create arena.2"));
        // The taken-id check ignores case: EXAMPLE clashes with example, and the reply echoes the
        // id as typed.
        assertEquals(List.of(PREFIX + "Ya existe un KOTH con el id EXAMPLE."), dex.as(admin, "dorledex create EXAMPLE"));
        assertEquals(List.of(PREFIX + "Primero marca dos esquinas con la varita de /dorledex wand."), dex.as(admin, "dorledex create hill"));
    }

    @Test
    void cornersInTwoWorldsAreNoSelection() {
        dex.as(admin, "dorledex wand");
        hold(0);
        dex.interact(admin, true, 20, 64, 20);
        // The second corner is marked in another world, so the pair is refused when create is run,
        // with the selection's own English reason.
        admin.moveTo(new Location(dex.server.createWorld("nether"), 0, 64, 0));
        dex.interact(admin, false, 26, 70, 26);
        assertEquals(List.of(PREFIX + "Selección no válida: Both positions must be in the same world."), dex.as(admin, "dorledex create hill"));
    }

    @Test
    void job10DeleteRemovesTheKothAndItsEntry() {
        select(20, 64, 20, 26, 70, 26);
        dex.as(admin, "dorledex create hill");
        assertEquals(List.of(PREFIX + "KOTH hill borrado."), dex.as(admin, "dorledex delete hill"));
        assertFalse(dex.file("koths.yml").contains("koths.hill"));
        assertEquals(List.of(PREFIX + "No existe el KOTH hill."), dex.as(admin, "dorledex info hill"));
        assertEquals(List.of(PREFIX + "No existe el KOTH hill."), dex.as(admin, "dorledex delete hill"));
    }

    @Test
    void deletingARunningFileKothStopsItAndRemovesItsFile() {
        dex.console("dorledex start example");
        // Deleting a running KOTH first stops it, with its display name Example in the message,
        // and then removes its own file under koths/.
        List<String> seen = dex.as(admin, "dorledex delete example");
        assertTrue(seen.contains(PREFIX + "El KOTH Example se ha detenido."), seen::toString);
        assertTrue(seen.contains(PREFIX + "KOTH example borrado."), seen::toString);
        assertFalse(new File(dex.dataFolder(), "koths/example.yml").exists());
    }

    // Corners by command, absolute and relative to where the admin stands.
    @Test
    void job11SetposSetsBothCornersAndAppliesTheRegion() {
        // Absolute coordinates are taken as given.
        assertEquals(List.of(PREFIX + "Posición 1 de example: 10, 60, 10 (world)"), dex.as(admin, "dorledex setpos1 example 10 60 10"));
        // The tildes resolve against where the admin stands, and the reply shows 0, 64, -3. With
        // corner 1 at 10,60,10 the region becomes min 0,60,-3 and max 10,64,10. The old centre x
        // of 0.5 already lies inside it, so it is kept.
        assertEquals(List.of(PREFIX + "Posición 2 de example: 0, 64, -3 (world)", PREFIX + "Región de example actualizada."),
                dex.as(admin, "dorledex setpos2 example ~ ~ ~-3.5"));
        YamlConfiguration example = dex.file("koths/example.yml");
        assertEquals(List.of(0, 60, -3, 10, 64, 10), List.of(example.getInt("region.min-x"), example.getInt("region.min-y"),
                example.getInt("region.min-z"), example.getInt("region.max-x"), example.getInt("region.max-y"), example.getInt("region.max-z")));
        assertEquals(0.5, example.getDouble("center.x"));
    }

    // Job 11: the bound wand sets the corners of its KOTH; the centre moves into the new region.
    @Test
    void theBoundWandSetsTheRegionOfItsKoth() {
        assertEquals(List.of("item: own 0 GOLDEN_AXE x1 \"Varita DorleDex (example)\" [Clic izquierdo: posición 1 de example | Clic derecho: posición 2 de example]",
                PREFIX + "Recibiste la varita de example."), dex.as(admin, "dorledex wand example"));
        hold(0);
        assertEquals(List.of(PREFIX + "Posición 1 de example: 30, 64, 30 (world)"), dex.interact(admin, true, 30, 64, 30));
        // The old centre (x 0.5) lies outside the new box 30..34, so it moves to the middle of the
        // blocks. Blocks 30 to 34 span 30 to 35, which gives 32.5.
        assertEquals(List.of(PREFIX + "Posición 2 de example: 34, 68, 34 (world)", PREFIX + "Región de example actualizada."),
                dex.interact(admin, false, 34, 68, 34));
        YamlConfiguration example = dex.file("koths/example.yml");
        assertEquals(30, example.getInt("region.min-x"));
        assertEquals(32.5, example.getDouble("center.x"));
    }

    // Job 11: the plain wand selection applied to an existing KOTH.
    @Test
    void setregionAppliesTheSelection() {
        select(-8, 60, -8, 8, 72, 8);
        // Using the selection for setregion consumes it too, so the repeat finds no corners.
        assertEquals(List.of(PREFIX + "Región de example actualizada."), dex.as(admin, "dorledex setregion example"));
        assertEquals(-8, dex.file("koths/example.yml").getInt("region.min-x"));
        assertEquals(List.of(PREFIX + "Primero marca dos esquinas con la varita de /dorledex wand."), dex.as(admin, "dorledex setregion example"));
    }

    @Test
    void setposNeedsAllThreeCoordinatesAndNoMore() {
        // Two numbers count as a missing argument, four as an error, and a y of 9999 falls outside
        // the world's height.
        assertEquals(List.of(PREFIX + "Falta el argumento: x y z"), dex.as(admin, "dorledex setpos1 example 1 2"));
        assertEquals(List.of(PREFIX + "Error: Expected exactly three coordinates: x y z."), dex.as(admin, "dorledex setpos1 example 1 2 3 4"));
        assertEquals(List.of(PREFIX + "Error: Position is outside the world bounds."), dex.as(admin, "dorledex setpos1 example 0 9999 0"));
    }

    @Test
    void theRegionOfARunningKothCannotBeEdited() {
        // The selection is made before the start so that only the edit itself is refused.
        select(-8, 60, -8, 8, 72, 8);
        dex.console("dorledex start example");
        String refused = PREFIX + "Error: Stop and unlock the KOTH before editing its region.";
        // chat() drops the HUD lines the running KOTH adds, leaving only the refusal.
        assertEquals(List.of(refused), chat(dex.as(admin, "dorledex setregion example")));
        assertEquals(List.of(refused), chat(dex.as(admin, "dorledex setpos1 example")));
        dex.as(admin, "dorledex wand example");
        // Slot 1, because the plain wand from select() already fills slot 0.
        hold(1);
        assertEquals(List.of(refused), chat(dex.interact(admin, true, 30, 64, 30)));
        // The region keeps its original min-x of -5 after all three refusals.
        assertEquals(-5, dex.file("koths/example.yml").getInt("region.min-x"));
    }

    @Test
    void theBoundWandNeedsTheEditNodeAndItsKoth() {
        dex.as(admin, "dorledex wand example");
        hold(0);
        // Revoking the edit node stops the bound wand even though the admin still holds it.
        admin.grant("dorledex.admin.edit", false);
        assertEquals(List.of(PREFIX + "No tienes permiso para hacer eso."), dex.interact(admin, true, 30, 64, 30));
        admin.grant("dorledex.admin.edit", true);
        // After the delete, the wand still names example, and its click reports that the KOTH is
        // missing.
        dex.as(admin, "dorledex delete example");
        assertEquals(List.of(PREFIX + "No existe el KOTH example."), dex.interact(admin, true, 30, 64, 30));
    }

    @Test
    void job12RegionSummarisesAndShowDrawsTheOutline() {
        // From -5..5, 64..70 and -5..5 the size is 11x7x11, which is 847 blocks.
        assertEquals(List.of("chat: Región de Example (world)", "chat: Desde -5, 64, -5 hasta 5, 70, 5", "chat: Tamaño: 11x7x11 (847 bloques)",
                "chat: Centro: 0.5, 64.0, 0.5", "chat: Bloqueo: no (REAL) | Cerrado: no"), dex.as(admin, "dorledex region example"));
        long before = admin.particles();
        // Without a duration the outline lasts 30 seconds. Forty ticks later the admin's particle
        // count must have grown.
        assertEquals(List.of(PREFIX + "Mostrando la región de example durante 30s."), dex.as(admin, "dorledex show example"));
        dex.tick(40);
        assertTrue(admin.particles() > before);
    }

    @Test
    void showClampsTheSecondsAndRejectsNonNumbers() {
        // Durations are clamped to 1..600 seconds, so 1000 shows as 600 and 0 as 1.
        assertEquals(List.of(PREFIX + "Mostrando la región de example durante 600s."), dex.as(admin, "dorledex show example 1000"));
        assertEquals(List.of(PREFIX + "Mostrando la región de example durante 1s."), dex.as(admin, "dorledex show example 0"));
        assertEquals(List.of(PREFIX + "Error: Expected an integer duration in seconds."), dex.as(admin, "dorledex show example abc"));
    }

    @Test
    void aKothWithoutRegionSaysSo() {
        // A KOTH file holding only a name has no region. After the reload, region and show refuse
        // it, while info still answers with five lines.
        dex.write("koths/plain.yml", "name: Plain\n");
        dex.console("dorledex reload");
        String none = PREFIX + "El KOTH plain no tiene región.";
        assertEquals(List.of(none), dex.as(admin, "dorledex region plain"));
        assertEquals(List.of(none), dex.as(admin, "dorledex show plain"));
        assertEquals(5, dex.as(admin, "dorledex info plain").size());
    }

    @Test
    void job13SetcenterSavesWhereTheAdminStands() {
        // The centre keeps the admin's exact decimals. The teleport later lands on z 3.5.
        dex.move(admin, 2.5, 65, 3.5);
        assertEquals(List.of(PREFIX + "Centro de example guardado donde estás."), dex.as(admin, "dorledex setcenter example"));
        YamlConfiguration example = dex.file("koths/example.yml");
        assertEquals(List.of(2.5, 65.0, 3.5), List.of(example.getDouble("center.x"), example.getDouble("center.y"), example.getDouble("center.z")));
        dex.move(admin, 40, 64, 40);
        dex.as(admin, "dorledex teleport example");
        assertEquals(3.5, admin.getLocation().getZ());
    }

    // The barrier wand stores a barrier after two clicks.
    @Test
    void job15TheBarrierWandStoresABarrier() {
        // The reply uses said(), so the tags in the expected text only steer the small caps and
        // vanish from what is compared. It counts 0 of 15 barriers placed.
        assertEquals(List.of("item: own 0 GOLDEN_AXE x1 \"Varita de barreras de example\" [Clic izquierdo: esquina 1 | Clic derecho: esquina 2 | La barrera se guarda al marcar ambas esquinas.]",
                said("<#00eb44><b>✔</b> <gray>varita de barreras de <white>example<gray>: clic izquierdo = esquina 1, clic derecho = esquina 2. con las dos esquinas la barrera se guarda sola (<white>0<gray>/<white>15 <gray>puestas).")),
                dex.as(admin, "dorledex barrier example wand"));
        hold(0);
        assertEquals(List.of("chat: Esquina 1 marcada."), dex.interact(admin, true, 6, 64, -5));
        // The second corner saves at once. Corners 6,64,-5 and 6,70,5 give 1x7x11, which is 77
        // blocks, stored under barriers.1.
        assertEquals(List.of("chat: Esquina 2 marcada.", "chat: Barrera guardada (1/15)."), dex.interact(admin, false, 6, 70, 5));
        assertEquals(6, dex.file("koths/example.yml").getInt("barriers.1.min-x"));
        // barrera is accepted with no further word and lists the barriers.
        assertEquals(List.of(said("barreras de example (1/15)"), said("1. 6, 64, -5 a 6, 70, 5 (77 bloques)")), dex.as(admin, "dorledex barrera example"));
    }

    // Job 15: by command, from the plain selection; then removed and cleared.
    @Test
    void barriersAreAddedFromTheSelectionRemovedAndCleared() {
        dex.move(admin, -6, 64, -5);
        // Corners come from where the admin stands: -6,64,-5 and 6,64,-6 give 13x1x2, which is 26
        // blocks.
        dex.as(admin, "dorledex barrier example pos1");
        dex.move(admin, 6, 64, -6);
        dex.as(admin, "dorledex barrier example pos2");
        assertEquals(List.of(said("✔ barrera 1/15 de example guardada: 13x1x2 (26 bloques). se levanta al cerrar el koth.")),
                dex.as(admin, "dorledex barrier example add"));
        select(6, 64, -5, 6, 70, 5);
        // añadir is taken as add, here using the plain wand selection.
        dex.as(admin, "dorledex barrier example añadir");
        assertEquals(2, dex.file("koths/example.yml").getConfigurationSection("barriers").getKeys(false).size());
        // After barrier 1 is removed, the one that was second is renumbered to 1, which is why
        // barriers.1 now holds min-x 6.
        assertEquals(List.of(said("! barrera 1 de example eliminada. quedan 1.")), dex.as(admin, "dorledex barrier example remove 1"));
        assertEquals(6, dex.file("koths/example.yml").getInt("barriers.1.min-x"));
        assertEquals(List.of(said("! todas las barreras de example eliminadas.")), dex.as(admin, "dorledex barrier example limpiar"));
        assertFalse(dex.file("koths/example.yml").contains("barriers.1"));
    }

    @Test
    void barriersRefuseHugeBoxesOtherWorldsAndMissingOnes() {
        select(-100, 0, -100, 100, 10, 100);
        // From -100..100, 0..10 and -100..100 the box is 201x11x201, which is 444411 blocks, above
        // the 20000 limit.
        assertEquals(List.of(said("✖ esa selección tiene 444411 bloques; el máximo por barrera es 20000. haz una pared, no un cubo macizo.")),
                dex.as(admin, "dorledex barrier example add"));
        assertEquals(List.of(said("✖ el koth example no tiene la barrera 3.")), dex.as(admin, "dorledex barrier example remove 3"));
        // A non-numeric index is echoed back as a bare error.
        assertEquals(List.of(PREFIX + "Error: x"), dex.as(admin, "dorledex barrier example remove x"));
        dex.as(admin, "dorledex barrier example wand");
        // Slot 1, because the plain wand from select() sits in slot 0.
        hold(1);
        dex.interact(admin, true, -100, 0, -100);
        // The barrier wand refuses the same oversized box when its second corner is clicked.
        assertEquals(List.of("chat: Esquina 2 marcada.", "chat: Se permiten hasta 15 barreras y 20 000 bloques por barrera."),
                dex.interact(admin, false, 100, 10, 100));
        admin.moveTo(new Location(dex.server.createWorld("nether"), 0, 64, 0));
        // A click made in a world other than the KOTH's is refused, and nothing is saved.
        assertEquals(List.of("chat: Marca la barrera en el mundo del Koth."), dex.interact(admin, true, 1, 64, 1));
        assertFalse(dex.file("koths/example.yml").contains("barriers.1"));
    }

    @Test
    void aKothHoldsAtMost15Barriers() {
        // Fifteen one-block barriers are written straight into the file and loaded by the reload,
        // so the add that follows is the sixteenth.
        for (int index = 1; index <= 15; index++) {
            dex.edit("koths/example.yml", "barriers." + index, Map.of("world", "world", "min-x", index, "min-y", 64,
                    "min-z", 10, "max-x", index, "max-y", 64, "max-z", 10));
        }
        dex.console("dorledex reload");
        select(20, 64, 20, 20, 64, 20);
        // "<n>" is no tag, so the player sees it as typed.
        assertEquals(List.of(said("✖ el koth example ya tiene las 15 barreras. quita una con <white>/dorledex barrier example remove ") + "<n>."),
                dex.as(admin, "dorledex barrier example add"));
    }

    @Test
    void barriersNeedARegion() {
        dex.write("koths/plain.yml", "name: Plain\n");
        dex.console("dorledex reload");
        // The barrier wand is refused for a KOTH without a region.
        assertEquals(List.of(PREFIX + "El KOTH plain no tiene región."), dex.as(admin, "dorledex barrier plain wand"));
    }

    @Test
    void job16MobSpawnPointsAreSavedListedAndRemoved() {
        // The point is saved at the admin's exact position. The listing later shows each
        // coordinate rounded down, so 2.5, 64, -3.5 appears as 2, 64, -4.
        dex.move(admin, 2.5, 64, -3.5);
        assertEquals(List.of(said("✔ punto de aparición 1 de example guardado donde estás. los mobs de las oleadas salen al azar entre los puntos puestos.")),
                dex.as(admin, "dorledex mobspawn example add"));
        assertEquals(List.of(2.5, 64.0, -3.5), List.of(dex.file("koths/example.yml").getDouble("mob-spawns.1.x"),
                dex.file("koths/example.yml").getDouble("mob-spawns.1.y"), dex.file("koths/example.yml").getDouble("mob-spawns.1.z")));
        // poner is taken as add. The second point fills the limit of two, so the third add is
        // refused.
        dex.as(admin, "dorledex mobspawn example poner");
        assertEquals(List.of(said("✖ solo hay 2 puntos de aparición por koth. usa <white>/dorledex mobspawn example set 1 <gray>o <white>set 2 <gray>para mover uno.")),
                dex.as(admin, "dorledex mobspawn example add"));
        assertEquals(List.of(said("puntos de aparición de example (2/2)"), said("1. world 2, 64, -4"), said("2. world 2, 64, -4")),
                dex.as(admin, "dorledex mobspawn example"));
        // quitar is taken as remove, and it drops the mob-spawns.2 key from the file.
        assertEquals(List.of(said("! punto de aparición 2 eliminado.")), dex.as(admin, "dorledex mobspawn example quitar 2"));
        assertFalse(dex.file("koths/example.yml").contains("mob-spawns.2"));
    }

    @Test
    void mobSpawnRefusesMissingPointsAndBadNumbers() {
        assertEquals(List.of(said("✖ el koth example no tiene el punto 1.")), dex.as(admin, "dorledex mobspawn example remove 1"));
        assertEquals(List.of(PREFIX + "Error: uno"), dex.as(admin, "dorledex mobspawn example set uno"));
        // borrar without a number is reported as a missing argument.
        assertEquals(List.of(PREFIX + "Falta el argumento: numero"), dex.as(admin, "dorledex mobspawn example borrar"));
        // Run from the console, add needs a player's position, so it is refused with a line
        // printed to the console.
        dex.console("dorledex mobspawn example add");
        assertEquals(1, dex.printed("Solo un jugador puede usar esto.").size());
    }

    @Test
    void job17SurvivalModeIsSavedAndWarnsOutsidePointsCapture() {
        // supervivencia is taken as survival. In the default time mode, turning it on adds a
        // second line warning that it matters only in points mode.
        List<String> seen = dex.as(admin, "dorledex supervivencia example on");
        assertEquals(2, seen.size(), seen::toString);
        assertTrue(seen.get(1).startsWith(said("✖ este koth está en modo tiempo")), seen::toString);
        assertTrue(dex.file("koths/example.yml").getBoolean("survival-mode"));
        // Sent with no state word after on, it is expected to switch off, and the key is removed
        // from the file rather than set to false.
        assertTrue(dex.as(admin, "dorledex survival example").get(0).startsWith(said("! modo supervivencia de example apagado")));
        assertNull(dex.file("koths/example.yml").get("survival-mode"));
    }

    @Test
    void survivalInPointsModeHasNoWarningAndAnyOtherWordTurnsItOff() {
        // In points mode, "si" turns it on with a single line and no warning. A word it does not
        // know, such as maybe, turns it off.
        dex.edit("koths/example.yml", "capture.mode", "POINTS");
        dex.console("dorledex reload");
        assertEquals(1, dex.as(admin, "dorledex survival example si").size());
        dex.as(admin, "dorledex survival example maybe");
        assertNull(dex.file("koths/example.yml").get("survival-mode"));
    }
}
