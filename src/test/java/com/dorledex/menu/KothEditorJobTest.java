/*
 * Drives the admin KOTH editor menus on a full DorleDexServer by clicking inventory slots as
 * Admin. Each test checks both the items shown and what is saved in koths/example.yml. Each test
 * starts a fresh server with Admin joined, and closes it afterwards. click sends a left click to a
 * slot of the open inventory and returns what the admin then sees, so tests chain clicks from the
 * panel opened by dorledex edit or by the admin list. example() loads the KOTH file, so assertions
 * see saved values rather than menu text.
 */
package com.dorledex.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;
import com.dorledex.util.SmallCaps;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/**
 * Jobs 14 and 18, and the editor-menu side of jobs 15-17: an admin edits the bundled "example"
 * KOTH (koths/example.yml) through the admin KOTH list and the KOTH panel.
 */
final class KothEditorJobTest {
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

    private YamlConfiguration example() {
        return dex.file("koths/example.yml");
    }

    private List<String> click(int slot) {
        return dex.click(admin, slot, ClickType.LEFT);
    }

    /**
     * True when any seen line starts with the given text; used where an item's full line is not
     * fixed.
     */
    private static boolean shows(List<String> seen, String start) {
        return seen.stream().anyMatch(line -> line.startsWith(start));
    }

    // The admin list leads to the panel, whose toggle switches the KOTH off.
    @Test
    void job14TheAdminListOpensThePanelWhereTheKothIsSwitchedOff() {
        List<String> list = dex.as(admin, "dorledex menu admin-koth-list");
        assertTrue(list.contains("item: 10 BEACON x1 \"example\" [Editar KOTH y oleadas.]"), list::toString);
        List<String> panel = click(10);
        assertTrue(panel.contains("inventory: open KOTH · example (54 slots)"), panel::toString);
        // Slot 19 of the panel is the enabled toggle.
        assertTrue(panel.contains("item: 19 LIME_DYE x1 \"Activado: sí\" [Clic: activar o desactivar el KOTH.]"), panel::toString);
        List<String> toggled = click(19);
        // The chat reply comes first and the redrawn toggle after it.
        assertEquals("chat: [DorleDex] KOTH example activado: false", toggled.get(0));
        assertTrue(toggled.contains("item: 19 LIME_DYE x1 \"Activado: no\" [Clic: activar o desactivar el KOTH.]"), toggled::toString);
        assertFalse(example().getBoolean("enabled"));
        // The start command refuses a disabled KOTH.
        assertEquals(List.of("chat: [DorleDex] El KOTH example está desactivado."), dex.as(admin, "dorledex start example"));
    }

    @Test
    void theAdminListTurnsPagesOf28() {
        for (int index = 1; index <= 29; index++) {
            // Zero padding keeps k01..k29 in name order. With example sorted first, page one holds
            // example and k01..k27 in its 28 slots (10-16, 19-25, 28-34, 37-43), so k27 ends at
            // slot 43.
            dex.write("koths/k" + (index < 10 ? "0" : "") + index + ".yml", "name: K\n");
        }
        dex.console("dorledex reload");
        List<String> first = dex.as(admin, "dorledex menu admin-koth-list");
        assertTrue(first.contains("item: 43 BEACON x1 \"k27\" [Editar KOTH y oleadas.]"), first::toString);
        // Page one has a next arrow at slot 50 and no previous arrow at slot 48.
        assertTrue(shows(first, "item: 50 ARROW") && !shows(first, "item: 48 ARROW"), first::toString);
        List<String> second = click(50);
        // Page two starts again at slot 10 with k28 and k29, and shows only the previous arrow.
        assertTrue(second.contains("item: 10 BEACON x1 \"k28\" [Editar KOTH y oleadas.]"), second::toString);
        assertTrue(second.contains("item: 11 BEACON x1 \"k29\" [Editar KOTH y oleadas.]"), second::toString);
        assertTrue(shows(second, "item: 48 ARROW") && !shows(second, "item: 50 ARROW"), second::toString);
    }

    @Test
    void editNeedsAKnownKoth() {
        assertEquals(List.of("chat: [DorleDex] No existe el KOTH nope."), dex.as(admin, "dorledex edit nope"));
    }

    // Job 10, from the panel: delete asks first, then goes back to the list.
    @Test
    void thePanelDeletesTheKothAfterConfirmation() {
        dex.as(admin, "dorledex edit example");
        // Slot 53 asks for confirmation before anything is deleted; slot 11 of the confirm menu
        // deletes.
        assertTrue(click(53).contains("inventory: open ¿Borrar example? (27 slots)"));
        List<String> seen = click(11);
        assertTrue(seen.containsAll(List.of("chat: [DorleDex] KOTH example borrado.", "inventory: open DorleDex · KOTHs (54 slots)")), seen::toString);
        // The KOTH file is removed from disk.
        assertFalse(new File(dex.dataFolder(), "koths/example.yml").exists());
    }

    @Test
    void job18TheCaptureMenuEditsTheCaptureSettings() {
        dex.as(admin, "dorledex edit example");
        // Slot 20 opens the capture menu, where the time item starts at 300 seconds.
        assertTrue(click(20).contains("item: 11 REPEATER x1 \"Tiempo necesario: 300s\" [Modo tiempo. ±30 s.]"));
        // A right click lowers the time by 30 seconds, from 300 to 270, and redraws only that
        // item.
        assertEquals(List.of("item: 11 REPEATER x1 \"Tiempo necesario: 270s\" [Modo tiempo. ±30 s.]"), dex.click(admin, 11, ClickType.RIGHT));
        // Slot 10 switches the capture mode from time to points.
        assertEquals(List.of("item: 10 COMPARATOR x1 \"Modo: puntos\" [Clic: tiempo o puntos.]"), click(10));
        click(22);
        // Slot 13 then shows reset-on-leave, which the click turns to no.
        assertEquals(List.of("item: 13 OAK_DOOR x1 \"Reiniciar al salir: no\""), click(13));
        YamlConfiguration example = example();
        assertEquals(270, example.getInt("capture.required-seconds"));
        assertEquals("POINTS", example.getString("capture.mode"));
        // All three changes are already saved in the file.
        assertFalse(example.getBoolean("capture.reset-on-leave"));
    }

    @Test
    void captureValuesStayInTheirRangeAndChoicesWrapAround() {
        dex.edit("koths/example.yml", "capture.required-seconds", 20);
        dex.edit("koths/example.yml", "capture.points-per-second", 99.8);
        dex.console("dorledex reload");
        dex.as(admin, "dorledex edit example");
        click(20);
        dex.click(admin, 11, ClickType.RIGHT);
        // 20 minus 30 stops at 10 rather than going below it; at 10, a second right click changes
        // nothing and sends no output.
        assertEquals(List.of(), dex.click(admin, 11, ClickType.RIGHT));
        // 99.8 plus 0.5 would be 100.3, but the value stops at 100.
        assertEquals(List.of("item: 13 GLOWSTONE_DUST x1 \"Puntos por segundo: 100\" [±0.5]"), click(13));
        click(10);
        // Two mode clicks go from time to points and back to time.
        assertEquals(List.of("item: 10 COMPARATOR x1 \"Modo: tiempo\" [Clic: tiempo o puntos.]"), click(10));
        assertEquals(10, example().getInt("capture.required-seconds"));
        assertEquals(100.0, example().getDouble("capture.points-per-second"));
    }

    // Job 15, in the editor: the barrier list, a teleport to one, and the delete mode.
    @Test
    void theBarrierMenuTeleportsToABarrierAndDeletesIt() {
        // Barrier 1 is a one-block-wide wall from (20, 64, 20) to (20, 70, 30).
        dex.edit("koths/example.yml", "barriers.1", Map.of("world", "world", "min-x", 20, "min-y", 64, "min-z", 20,
                "max-x", 20, "max-y", 70, "max-z", 30));
        dex.console("dorledex reload");
        dex.as(admin, "dorledex edit example");
        List<String> menu = click(23);
        assertTrue(shows(menu, "item: 9 BARRIER x1") && shows(menu, "item: 10 GRAY_DYE"), menu::toString);
        click(9);
        // The teleport goes to the block middle of x 20 (20.5), the lowest y of 64, and the middle
        // z of 20..30 (25 + 0.5 = 25.5).
        assertEquals(List.of(20.5, 64.0, 25.5), List.of(admin.getLocation().getX(), admin.getLocation().getY(), admin.getLocation().getZ()));
        dex.as(admin, "dorledex edit example");
        click(23);
        // Slot 40 switches the menu to delete mode, where the barrier item turns into red glass.
        assertTrue(shows(click(40), "item: 9 RED_STAINED_GLASS x1"));
        List<String> removed = click(9);
        // The chat message is written in small caps.
        assertTrue(removed.contains("chat: [DorleDex] " + SmallCaps.of("! barrera 1 de example eliminada.")), removed::toString);
        assertFalse(example().contains("barriers.1"));
    }

    // Job 16, in the editor.
    @Test
    void theSpawnMenuSetsAndRemovesPoints() {
        dex.as(admin, "dorledex edit example");
        // Slot 22 is clicked twice from the panel to reach the spawn menu; before any point is
        // set, slot 24 is empty.
        click(22);
        List<String> menu = click(22);
        assertTrue(shows(menu, "item: 20 LIME_DYE x1") && !shows(menu, "item: 24 "), menu::toString);
        dex.move(admin, 3.5, 64, 4.5);
        // Slot 20 saves the admin's current place as point 1, shown as a zombie head in slot 11.
        List<String> set = click(20);
        assertTrue(shows(set, "item: 11 ZOMBIE_HEAD x1") && shows(set, "item: 24 LIME_DYE x1"), set::toString);
        assertEquals(4.5, example().getDouble("mob-spawns.1.z"));
        dex.move(admin, 40, 64, 40);
        click(11);
        // Clicking the point teleports the admin back to it.
        assertEquals(3.5, admin.getLocation().getX());
        dex.as(admin, "dorledex edit example");
        click(22);
        click(22);
        // Slot 29 of the spawn menu removes point 1.
        assertTrue(click(29).contains("chat: [DorleDex] " + SmallCaps.of("! punto de aparición 1 eliminado.")));
        assertFalse(example().contains("mob-spawns.1"));
    }

    // Job 17, in the editor.
    @Test
    void thePanelSwitchesSurvivalModeAndWarnsInTimeCapture() {
        dex.as(admin, "dorledex edit example");
        List<String> seen = click(29);
        // Survival mode is switched on and saved even though capture is still in time mode; the
        // warning says that points capture is needed.
        assertTrue(seen.contains("item: 29 TOTEM_OF_UNDYING x1 \"Supervivencia: sí\" [Todos suman puntos a la vez, sin PvP. | Necesita la captura por puntos.]"), seen::toString);
        assertTrue(seen.contains("chat: [DorleDex] " + SmallCaps.of("✖ el modo supervivencia necesita la captura por puntos: cámbiala en el menú de captura.")), seen::toString);
        assertTrue(example().getBoolean("survival-mode"));
    }

    @Test
    void editorButtonsDoNothingWithoutTheEditNode() {
        dex.as(admin, "dorledex edit example");
        // Taking away the edit node after the panel is open makes its buttons do nothing, with no
        // output and no save.
        admin.grant("dorledex.admin.edit", false);
        assertEquals(List.of(), click(29));
        assertFalse(example().getBoolean("survival-mode"));
    }
}
