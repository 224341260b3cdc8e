/*
 * Checks the protections set in config.yml against Bukkit events fired inside the example KOTH
 * while it runs. setUp writes each key and value under protections, reloads, joins Steve and
 * starts the example, so every test runs with an active KOTH. cancelled fires an event through the
 * plugin manager and reads its cancel flag. breaks asks whether breaking a block at y 64 goes
 * through.
 */
package com.dorledex.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Job 27: the rules of config.yml protections hold inside the example KOTH while it runs. */
class ProtectionJobTest {
    @TempDir
    Path folder;
    private DorleDexServer dex;
    private World world;
    private StandInPlayer steve;

    /**
     * The arguments must come as key and value pairs: each even index is a key under protections,
     * and the next index is its value.
     */
    private void setUp(Object... protections) {
        dex = new DorleDexServer(folder);
        for (int i = 0; i < protections.length; i += 2) {
            dex.edit("config.yml", "protections." + protections[i], protections[i + 1]);
        }
        dex.console("dorledex reload");
        world = dex.server.getWorld("world");
        steve = dex.join("Steve", false);
        dex.console("dorledex start example");
    }

    @AfterEach
    void close() {
        dex.close();
    }

    /**
     * The cast holds only for events that implement Cancellable.
     */
    private boolean cancelled(Event event) {
        dex.server.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    private boolean breaks(StandInPlayer player, int x, int z) {
        return !cancelled(new BlockBreakEvent(world.getBlockAt(x, 64, z), player));
    }

    private static List<String> chat(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("chat:")).toList();
    }

    @Test
    void job27InsideARunningKothTheConfiguredActionsAreRefused() {
        setUp("block-break", true, "block-place", true, "block-commands", true, "command-blacklist", List.of("warp"),
                "command-whitelist", List.of("spawn", "warp"));
        // (1, 1) lies inside the example region, which spans -5..5 on x and z, while (20, 20) lies
        // outside it.
        assertFalse(breaks(steve, 1, 1));
        assertTrue(cancelled(new BlockPlaceEvent(world.getBlockAt(1, 64, 1), steve)));
        // warp is on both lists; the blacklist wins, so it is refused.
        assertEquals(List.of("chat: [DorleDex] No puedes usar ese comando dentro del KOTH."), chat(dex.as(steve, "warp shop")));
        // Spawn is whitelisted despite the slash and the capital letter, so it passes on to the
        // server, which answers Unknown command.
        assertEquals(List.of("chat: Unknown command"), chat(dex.as(steve, "/Spawn")));
        // home is not on the whitelist, so it is refused.
        assertEquals(List.of("chat: [DorleDex] No puedes usar ese comando dentro del KOTH."), chat(dex.as(steve, "home")));
        assertTrue(breaks(steve, 20, 20));
        dex.console("dorledex stop example");
        // Once the KOTH stops, the same block can be broken.
        assertTrue(breaks(steve, 1, 1));
    }

    // The rules this job rests on.

    @Test
    void creativePlayersAndBypassHoldersAreNotRestricted() {
        setUp("block-break", true);
        // Creative mode alone lifts the rule, and the bypass node does the same in survival.
        steve.setGameMode(GameMode.CREATIVE);
        assertTrue(breaks(steve, 1, 1));
        steve.setGameMode(GameMode.SURVIVAL);
        steve.grant("dorledex.admin.bypass.restrictions", true);
        assertTrue(breaks(steve, 1, 1));
    }

    @Test
    void pvpAndDamageToOtherEntitiesFollowTheirSwitchesAndABypassingAttacker() {
        setUp("allow-pvp", false, "allow-entity-damage", false);
        StandInPlayer alex = dex.join("Alex", false);
        assertTrue(cancelled(new EntityDamageByEntityEvent(alex, steve, 2)));
        alex.grant("dorledex.admin.bypass.restrictions", true);
        // The bypass is checked on the attacker.
        assertFalse(cancelled(new EntityDamageByEntityEvent(alex, steve, 2)));
        var pig = world.spawn(steve.getLocation(), org.bukkit.entity.Mob.class, mob -> { });
        assertFalse(cancelled(new EntityDamageByEntityEvent(alex, pig, 2)));
        // With entity damage off, Steve, who has no bypass, cannot hurt the mob.
        assertTrue(cancelled(new EntityDamageByEntityEvent(steve, pig, 2)));
    }

    @Test
    void byDefaultPearlsAreRefusedAndExplosionsSpareTheZone() {
        setUp();
        // Pearls are refused by default, while breaking blocks is allowed.
        assertTrue(cancelled(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_AIR, new ItemStack(Material.ENDER_PEARL), null)));
        assertTrue(breaks(steve, 1, 1));
        Block inside = world.getBlockAt(2, 64, 2);
        Block outside = world.getBlockAt(9, 64, 9);
        EntityExplodeEvent explosion = new EntityExplodeEvent(steve, List.of(inside, outside));
        dex.server.getPluginManager().callEvent(explosion);
        // The explosion keeps only the block at (9, 9), outside the region; the one at (2, 2) is
        // taken out of the list.
        assertEquals(List.of(outside), explosion.blockList());
    }
}
