/*
 * Drives the example KOTH's reward editor through slot clicks and typed chat answers, then reads
 * rewards.yml and koths/example.yml from disk. The shared group winner starts with the three
 * SHARED actions. The first change copies them into a KOTH-own group, example_ganador, and points
 * the KOTH's rewards list at that group, while winner stays as it was. Slots 46 to 52 of the
 * 54-slot group menu act as buttons, and some of them take their value from the next chat line the
 * admin sends.
 */
package com.dorledex.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;
import com.dorledex.reward.RewardService;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 29: an admin edits the example KOTH's winner rewards in its menus. */
class RewardEditorJobTest {
    /**
     * The default winner group's actions; tests check that they are left in winner and copied to
     * the front of the own group.
     */
    private static final List<String> SHARED = List.of("[MESSAGE] lang:messages.reward.winner", "[ITEM] DIAMOND 5", "[XP] 100");

    @TempDir
    Path folder;
    private DorleDexServer dex;
    private StandInPlayer admin;

    @BeforeEach
    void setUp() {
        dex = new DorleDexServer(folder);
        admin = dex.join("Admin", true);
    }

    @AfterEach
    void close() {
        dex.close();
    }

    private List<String> actions(String group) {
        // Reads the saved file each time, so assertions see what was written after the last click
        // or chat line.
        return dex.file("rewards.yml").getStringList("rewards." + group + ".actions");
    }

    /** Opens the winner rewards of the example KOTH through its panel. */
    private List<String> openWinnerRewards() {
        dex.as(admin, "dorledex edit example");
        // Slot 21 of the KOTH panel, then slot 11, reach the winner group; only the last click's
        // lines are returned, so callers can check the group menu opened.
        dex.click(admin, 21, ClickType.LEFT);
        return dex.click(admin, 11, ClickType.LEFT);
    }

    @Test
    void job29TheHeldItemAndATypedAmountBecomeRewardsOfTheKothsOwnGroup() {
        assertTrue(dex.as(admin, "dorledex rewards").contains("inventory: open DorleDex · Recompensas (27 slots)"));
        assertTrue(openWinnerRewards().contains("inventory: open Ganador · example (54 slots)"));
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        admin.getInventory().setItemInMainHand(sword);
        // With a sword in the main hand, slot 47 adds it as an [ITEMSTACK] action.
        dex.click(admin, 47, ClickType.LEFT);
        dex.click(admin, 50, ClickType.LEFT);
        // Slot 50 asked for an amount, and this chat answer becomes "[XP] 50" and reopens the
        // group menu.
        List<String> seen = dex.chat(admin, "50");
        assertTrue(seen.contains("inventory: open Ganador · example (54 slots)"));
        // 5/21 is the three copied actions plus the item and the XP, out of a limit of 21.
        assertTrue(seen.contains("item: 4 BOOK x1 \"Grupo example_ganador\" [Recompensas: 5/21 | Se dan: todas]"));

        List<String> own = actions("example_ganador");
        assertEquals(SHARED, own.subList(0, 3));
        // The part after the "[ITEMSTACK] " prefix is encoded item text, and decoding it must give
        // back an item similar to the sword.
        assertTrue(RewardService.decodeItem(own.get(3).substring("[ITEMSTACK] ".length())).isSimilar(sword));
        assertEquals("[XP] 50", own.get(4));
        assertEquals(SHARED, actions("winner"));
        assertEquals(List.of("example_ganador"), dex.file("koths/example.yml").getStringList("rewards"));
        // Adding the held item leaves it in the admin's hand.
        assertEquals(sword, admin.getInventory().getItemInMainHand());
    }

    // The rules this job rests on.

    @Test
    void deleteModeRemovesTheClickedLineAndTheModeTogglesBetweenAllAndRandom() {
        openWinnerRewards();
        // Outside delete mode, clicking the first reward line changes nothing in winner.
        dex.click(admin, 10, ClickType.LEFT);
        assertEquals(SHARED, actions("winner"));
        dex.click(admin, 52, ClickType.LEFT);
        // With delete mode on from slot 52, the same click removes that first line, and the copy
        // into example_ganador happens first, so winner still holds all three.
        dex.click(admin, 10, ClickType.LEFT);
        assertEquals(SHARED.subList(1, 3), actions("example_ganador"));
        // Slot 46 flips the group's mode between ALL and RANDOM, one step per click.
        dex.click(admin, 46, ClickType.LEFT);
        assertEquals("RANDOM", dex.file("rewards.yml").getString("rewards.example_ganador.mode"));
        dex.click(admin, 46, ClickType.LEFT);
        assertEquals("ALL", dex.file("rewards.yml").getString("rewards.example_ganador.mode"));
    }

    @Test
    void typedAnswersAreCheckedAndCancelOrAnEmptyHandAddNothing() {
        openWinnerRewards();
        admin.getInventory().setItemInMainHand(null);
        // With an empty hand, slot 47 adds no item.
        dex.click(admin, 47, ClickType.LEFT);
        dex.click(admin, 50, ClickType.LEFT);
        // "lots" is not a number, so the amount asked by slot 50 is refused.
        dex.chat(admin, "lots");
        dex.click(admin, 49, ClickType.LEFT);
        // "cancelar" ends the prompt from slot 49 without adding anything, which is why the own
        // group is still empty at the next check.
        dex.chat(admin, "cancelar");
        assertEquals(List.of(), actions("example_ganador"));
        dex.click(admin, 49, ClickType.LEFT);
        // The comma is accepted as a decimal separator, so "2,5" is stored as "[VAULT] 2.5".
        dex.chat(admin, "2,5");
        dex.click(admin, 48, ClickType.LEFT);
        // The leading slash is dropped and %player% is kept verbatim in the stored [CONSOLE] line.
        dex.chat(admin, "/give %player% apple");
        // Indexes 3 and 4 are checked because the first successful add copied the three shared
        // actions in front.
        assertEquals(List.of("[VAULT] 2.5", "[CONSOLE] give %player% apple"), actions("example_ganador").subList(3, 5));
    }

    @Test
    void aGroupHoldsAtMostTwentyOneRewards() {
        // Fills winner with exactly 21 actions, the limit shown as /21 in the group header.
        dex.reload("rewards.yml", "rewards.winner.actions", Collections.nCopies(21, "[XP] 1"));
        openWinnerRewards();
        dex.click(admin, 50, ClickType.LEFT);
        dex.chat(admin, "5");
        // The copy into the own group still happens, but the 22nd reward is refused.
        assertEquals(Collections.nCopies(21, "[XP] 1"), actions("example_ganador"));
    }
}
