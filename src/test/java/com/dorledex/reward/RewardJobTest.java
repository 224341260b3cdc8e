/*
 * Gives a reward group configured in rewards.yml, either through RewardService.give or through a
 * full KOTH win, and checks what the player receives. setUp builds the server, writes the mode and
 * action lines of group g and then joins Steve. give looks up the example KOTH through
 * DorleDexProvider and records Steve's output while the group is given. The tests cover ALL and
 * RANDOM modes, cancellation through KothRewardEvent, malformed lines, and items that don't fit in
 * the inventory.
 */
package com.dorledex.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;
import com.dorledex.api.DorleDexProvider;
import com.dorledex.api.event.KothRewardEvent;
import com.dorledex.model.Koth;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 28: the reward groups of rewards.yml are delivered to a KOTH's winner. */
class RewardJobTest {
    @TempDir
    Path folder;
    private DorleDexServer dex;
    private StandInPlayer steve;

    /** A server (with these optional plugins) whose reward group "g" holds these lines. */
    private void setUp(List<String> plugins, String mode, String... actions) {
        // Every test calls setUp first, and close relies on dex having been set by it.
        dex = new DorleDexServer(folder, plugins);
        dex.reload("rewards.yml", "rewards.g.mode", mode, "rewards.g.actions", List.of(actions));
        steve = dex.join("Steve", false);
    }

    @AfterEach
    void close() {
        dex.close();
    }

    /** What Steve sees while the group is given to him for the example KOTH, as a win gives it. */
    private List<String> give() {
        Koth koth = DorleDexProvider.get().kothManager().find("example").orElseThrow();
        return dex.watch(steve, () -> DorleDexProvider.get().rewardService().give(steve, koth, "g"));
    }

    @Test
    void job28TheWinnerGetsMoneyThroughVaultAnItemATitleASoundAndConsoleCommands() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        setUp(List.of("Vault"), "ALL", "[VAULT] 250", "[ITEMSTACK] " + RewardService.encodeItem(sword),
                "[TITLE] <gold>Bien %player%|<gray>%koth_name%", "[SOUND] ENTITY_PLAYER_LEVELUP 1 2", "balance %player_name%");
        // The example KOTH is changed to need one second of capture and to use group g. Steve, who
        // joins at spawn inside the region, therefore wins within the 40 ticks below and is given
        // this group.
        dex.reload("koths/example.yml", "capture.required-seconds", 1, "rewards", List.of("g"));
        List<String> seen = dex.watch(steve, () -> {
            dex.console("dorledex start example");
            dex.tick(40);
        });
        assertTrue(seen.containsAll(List.of("item: own 0 DIAMOND_SWORD x1", "title: Bien Steve", "subtitle: Example",
                "sound: ENTITY_PLAYER_LEVELUP 1.0 2.0")));
        // The plain line balance %player_name% runs as a console command. Its printed output shows
        // the 250 added by the [VAULT] line, formatted with two decimals.
        assertEquals(List.of("console: Steve has 250.00"), dex.printed("Steve has"));
    }

    // The rules this job rests on.

    @Test
    void randomGivesOneLineAndACancelledRewardEventGivesNone() {
        setUp(List.of(), "RANDOM", "[XP] 1", "[XP] 2", "[XP] 3");
        // RANDOM picks one of the three [XP] lines, so exactly one exp line is expected whichever
        // one is chosen.
        assertEquals(1, give().stream().filter(line -> line.startsWith("exp:")).count());
        // Once a listener cancels KothRewardEvent, the same give produces no output at all.
        dex.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(KothRewardEvent event) {
                event.setCancelled(true);
            }
        }, dex.plugin);
        assertEquals(List.of(), give());
    }

    @Test
    void badLinesAreLoggedOrIgnoredAndTheOtherLinesStillRun() {
        setUp(List.of(), "ALL", "[] nothing", "[HEAL] 5", "[XP] lots", "[ITEM] NOT_A_THING 3", "[ITEM] APPLE many",
                "[CE] reward_event", "[ITEMSTACK] not-base64", "[MESSAGE] <green>Hola <player>");
        // Of the eight lines, only the APPLE item and the message reach Steve. The APPLE amount
        // falls back to 1 because many is not a number, and the message fills the <player> tag.
        // The [XP] lots and NOT_A_THING lines give no output and none of the log lines checked
        // below.
        assertEquals(List.of("item: own 0 APPLE x1", "chat: Hola Steve"), give());
        assertEquals(1, dex.printed("Invalid reward action line: [] nothing").size());
        assertEquals(1, dex.printed("Unknown reward action type [HEAL] in line: [HEAL] 5").size());
        // [CE] is turned into the console command ce call reward_event, and since no command
        // handles it, only this log line results.
        assertEquals(1, dex.printed("Reward console command was not handled: ce call reward_event").size());
        assertEquals(1, dex.printed("Invalid [ITEMSTACK] reward.").size());
    }

    @Test
    void playerCommandsRunAsThePlayerAndItemsThatDoNotFitAreDropped() {
        setUp(List.of(), "ALL", "[PLAYER] /dorledex stats", "[ITEM] STONE 64");
        // Filling all 36 main inventory slots with full dirt stacks leaves no room, so the stone
        // must be dropped as an item entity in the world.
        for (int slot = 0; slot < 36; slot++) {
            steve.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        }
        // The [PLAYER] line runs /dorledex stats as Steve, so his chat shows the stats reply with
        // all zeros.
        assertEquals(List.of("chat: [DorleDex] Victorias: 0 | Participaciones: 0 | Puntos: 0"), give());
        assertEquals(1, dex.server.getWorld("world").getEntities().stream()
                .filter(entity -> entity instanceof Item item && item.getItemStack().getType() == Material.STONE).count());
    }
}
