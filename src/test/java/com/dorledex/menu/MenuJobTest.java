/*
 * Drives the menu system end to end through a DorleDexServer built over a JUnit temporary folder,
 * with an admin player joined before every test. Each test opens a menu by command and clicks
 * inventory slots with a given click type. It then checks two things: the lines the server reports
 * back (inventories opening, items rendered, chat) and the YAML files those clicks have written.
 * setUp and close bracket every test, so each one starts from a fresh folder and a fresh server.
 */
package com.dorledex.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 40: the menus of menus/*.yml, their buttons, and the settings they write. */
class MenuJobTest {
    /**
     * JUnit gives each test its own empty directory, which is handed to the DorleDexServer
     * constructor.
     */
    @TempDir
    Path folder;
    private DorleDexServer dex;
    private StandInPlayer admin;

    @BeforeEach
    void setUp() {
        dex = new DorleDexServer(folder);
        // The true flag makes this player the admin, whose buttons the non-admin in the permission
        // test lacks.
        admin = dex.join("Admin", true);
    }

    @AfterEach
    void close() {
        // Closing after each test keeps one server's state from reaching the next test.
        dex.close();
    }

    /**
     * Clicks as the admin and returns only the lines reported during that click, which tests
     * either compare whole or search with contains.
     */
    private List<String> click(int slot, ClickType type) {
        return dex.click(admin, slot, type);
    }

    @Test
    void job40TheDeathmatchMenuChangesConfigYmlOneClickAtATime() {
        assertTrue(dex.as(admin, "dorledex menu admin-menu").contains("inventory: open DorleDex · Administración (27 slots)"));
        // Slot 15 of the admin menu leads to the deathmatch editor.
        assertTrue(click(15, ClickType.LEFT).contains("inventory: open DorleDex · Muerte súbita (27 slots)"));
        // Built and fired by hand, rather than through click, so the test can afterwards check
        // that the menu cancelled the event and the item could not be moved.
        InventoryClickEvent toggle = new InventoryClickEvent(admin.getOpenInventory(), 10, ClickType.LEFT);
        List<String> seen = dex.watch(admin, () -> dex.server.getPluginManager().callEvent(toggle));
        assertTrue(toggle.isCancelled());
        assertEquals(List.of("chat: Configuracion actualizada: deathmatch.enabled = true"), seen);
        // A right click on slot 11 sets the duration, and the chat line reports the resulting
        // value of 270 that the file later holds.
        assertEquals(List.of("chat: Configuracion actualizada: deathmatch.max-duration-seconds = 270"), click(11, ClickType.RIGHT));
        assertEquals(List.of("chat: Configuracion actualizada: deathmatch.disconnect-action = KILL"), click(13, ClickType.LEFT));
        // The menu is still open here, so these reads show each change reached config.yml at its
        // own click, not on closing.
        YamlConfiguration config = dex.file("config.yml");
        assertTrue(config.getBoolean("deathmatch.enabled"));
        assertEquals(270, config.getInt("deathmatch.max-duration-seconds"));
        assertEquals("KILL", config.getString("deathmatch.disconnect-action"));
        // Slot 22 leads back to the admin menu.
        assertTrue(click(22, ClickType.LEFT).contains("inventory: open DorleDex · Administración (27 slots)"));
    }

    // The rules this job rests on.

    @Test
    void cyclesWrapAroundAndIncrementsStopAtTheirBounds() {
        // Opens the editor directly by its menu id, skipping the admin menu.
        dex.as(admin, "dorledex menu deathmatch-editor");
        click(13, ClickType.LEFT);
        click(13, ClickType.LEFT);
        // The third left click on slot 13 lands on ALLOW_RETURN, which shows the cycle of
        // disconnect actions wraps around to its start.
        assertEquals(List.of("chat: Configuracion actualizada: deathmatch.disconnect-action = ALLOW_RETURN"), click(13, ClickType.LEFT));
        for (int i = 0; i < 6; i++) {
            click(14, ClickType.RIGHT);
        }
        // After six right clicks on slot 14, a seventh still reports 0, so reconnect-seconds stops
        // at its lower bound instead of wrapping or going negative.
        assertEquals(List.of("chat: Configuracion actualizada: deathmatch.reconnect-seconds = 0"), click(14, ClickType.RIGHT));
    }

    @Test
    void buttonsNeedTheirPermissionAndOpenMenusFollowTheKoth() {
        // Joined with false, so Steve lacks the admin permission.
        StandInPlayer steve = dex.join("Steve", false);
        List<String> seen = dex.as(steve, "dorledex menu");
        // No line starts with "item: 16 ", so the permission-gated button in slot 16 is not drawn
        // for him at all.
        assertTrue(seen.contains("inventory: open DorleDex (27 slots)") && seen.stream().noneMatch(line -> line.startsWith("item: 16 ")));
        dex.as(admin, "dorledex edit example");
        dex.move(admin, 20, 64, 20);
        // The KOTH editor stays open while the event starts and 20 ticks pass, so the slot 4 line
        // seen here comes from the open menu being redrawn with the live status.
        seen = dex.watch(admin, () -> {
            dex.console("dorledex start example");
            dex.tick(20);
        });
        assertTrue(seen.stream().anyMatch(line -> line.startsWith("item: 4 BEACON x1 \"Example (example)\" [Estado: Capturando")));
    }

    @Test
    void aButtonShowsItsModelDataAndGlint() {
        // Sets glow and custom-model-data on the koths button of menus/main-menu.yml before the
        // menu is opened.
        dex.reload("menus/main-menu.yml", "menu.options.koths.glow", true, "menu.options.koths.custom-model-data", 7);
        assertTrue(dex.as(admin, "dorledex menu").contains("item: 10 BEACON x1 \"KOTHs\" [Todos los KOTHs y el próximo.] model=7 glint"));
    }

    @Test
    void theKothsOwnWaveSettingsAreWrittenIntoItsFileAndCanBeReset() {
        dex.as(admin, "dorledex edit example");
        // Slot 22 of the KOTH editor opens that KOTH's own difficulty settings.
        click(22, ClickType.LEFT);
        assertEquals(List.of("item: 10 LIME_DYE x1 \"Dificultad activa: true\""), click(10, ClickType.LEFT));
        click(20, ClickType.LEFT);
        click(10, ClickType.LEFT);
        // After the clicks on slots 10, 20 and 10, the KOTH file holds difficulty.enabled and a
        // mob list of four vanilla types.
        YamlConfiguration koth = dex.file("koths/example.yml");
        assertTrue(koth.getBoolean("difficulty.enabled"));
        assertEquals(List.of("vanilla:ZOMBIE", "vanilla:SKELETON", "vanilla:SPIDER", "vanilla:BLAZE"),
                koth.getStringList("difficulty.mobs.types"));
        click(49, ClickType.LEFT);
        click(24, ClickType.LEFT);
        // After slots 49 and 24, the whole difficulty key is gone from the top level of the KOTH
        // file, not just set to false.
        assertTrue(dex.file("koths/example.yml").getKeys(false).stream().noneMatch("difficulty"::equals));
    }
}
