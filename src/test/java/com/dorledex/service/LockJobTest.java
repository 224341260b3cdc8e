/*
 * Checks the region lock on the bundled example KOTH by driving a whole server through
 * DorleDexServer: each test calls setUp first, which builds the server in a temporary folder,
 * applies config settings and places an op admin far from the region, and close tears it down
 * after each test. Tests then send commands as players or the console and read the replies. They
 * check the lock by inspecting world blocks, the blocks sent to a client, player positions and
 * whether teleports and events are refused.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.DorleDexServer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import io.papermc.paper.entity.TeleportFlag;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/**
 * Jobs 25-26: the bundled example KOTH (x and z -5..5, y 64..70, holding the spawn) is closed by
 * a ring of walls one block outside it, which players can neither cross nor break.
 */
class LockJobTest {
    @TempDir
    Path folder;
    private DorleDexServer dex;
    private World world;
    private StandInPlayer admin;

    /**
     * Must run before any other helper, since it assigns dex, world and admin. The settings go to
     * reload on config.yml as key, value pairs, for example "lock.enabled", true. The admin is put
     * at 30,64,30, well outside the region and its ring at ±6, so the admin stands clear of the
     * wall when it goes up.
     */
    private void setUp(List<String> plugins, Object... settings) {
        dex = new DorleDexServer(folder, plugins);
        dex.reload("config.yml", settings);
        world = dex.server.getWorld("world");
        admin = dex.join("Admin", true);
        dex.move(admin, 30, 64, 30);
    }

    @AfterEach
    void close() {
        dex.close();
    }

    private Material block(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }

    /**
     * Keeps only chat lines, so assertions ignore the actionbar or sound lines a command may also
     * produce.
     */
    private static List<String> chat(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("chat:")).toList();
    }

    /**
     * Every target shares y 64 and z 0.5, so only x picks the side: x 20 is outside the ring at 6
     * and x 0.5 is inside. Returns whether the teleport went through under the given cause.
     */
    private boolean teleport(StandInPlayer player, double x, TeleportCause cause) {
        return player.teleport(new Location(world, x, 64, 0.5), cause);
    }

    @Test
    void job25LockingRaisesARingWallWithAJournalAndUnlockingTakesItDown() {
        setUp(List.of());
        StandInPlayer steve = dex.join("Steve", false);
        // Only the first reply line is compared, because the admin may also receive further lines
        // after the confirmation.
        assertEquals(List.of("chat: [DorleDex] KOTH example cerrado."), dex.as(admin, "dorledex lock example").subList(0, 1));
        // Steve's broadcast is only checked after settle, so pending deliveries have reached him.
        dex.settle();
        assertTrue(steve.received().contains("chat: [DorleDex] El KOTH Example se ha cerrado."));
        assertEquals(Material.RED_STAINED_GLASS, block(6, 64, 0));
        // The corner column at -6,-6 is filled up to y 80, while y 81 above the centre stays air,
        // so the wall stops at y 80 and leaves the top open.
        assertEquals(Material.RED_STAINED_GLASS, block(-6, 80, -6));
        assertEquals(Material.AIR, block(0, 81, 0));
        // The lock keeps a per-KOTH journal file under the data folder while closed; unlocking
        // must delete it.
        File journal = new File(dex.dataFolder(), "data/locks/example.yml");
        assertTrue(journal.isFile());

        assertEquals(List.of("chat: [DorleDex] KOTH example abierto."), dex.as(admin, "dorledex unlock example").subList(0, 1));
        dex.settle();
        assertTrue(steve.received().contains("chat: [DorleDex] El KOTH Example se ha abierto."));
        assertEquals(Material.AIR, block(6, 64, 0));
        assertFalse(journal.exists());
        // Unlocking an open KOTH answers with exactly this one line.
        assertEquals(List.of("chat: [DorleDex] El KOTH example no está cerrado."), dex.as(admin, "dorledex unlock example"));
    }

    @Test
    void job26NobodyCrossesOrBreaksTheWallAndExitCommandsNeedACombatCheck() {
        setUp(List.of());
        StandInPlayer steve = dex.join("Steve", false);
        dex.as(admin, "dorledex lock example");
        // Steve joined at the spawn, inside the region, so walking to x 10 crosses the wall and is
        // refused. He stays at x 0.5.
        assertEquals(List.of("actionbar: No puedes salir del KOTH mientras está cerrado."), dex.move(steve, 10, 64, 0.5));
        assertEquals(0.5, steve.getLocation().getX());
        // Even the op admin's break of a wall block is cancelled.
        BlockBreakEvent breaking = new BlockBreakEvent(world.getBlockAt(6, 64, 0), admin);
        dex.server.getPluginManager().callEvent(breaking);
        assertTrue(breaking.isCancelled());
        // No PlaceholderAPI is loaded here, so combat state can't be read and the exit command is
        // blocked outright.
        assertEquals(List.of("chat: [DorleDex] No se puede comprobar si estás en combate, así que /spawn está bloqueado."),
                dex.as(steve, "spawn"));
        assertFalse(teleport(steve, 20, TeleportCause.ENDER_PEARL));
        // Entry is blocked as well as exit: from x 8, outside the ring, a step to x 3 is refused
        // and the admin stays at 8.
        dex.move(admin, 8, 64, 0.5);
        assertTrue(dex.move(admin, 3, 64, 0.5).contains("actionbar: El KOTH Example está cerrado."));
        assertEquals(8, admin.getLocation().getX());
        Vehicle boat = world.spawn(admin.getLocation(), Vehicle.class, null);
        boat.addPassenger(admin);
        Location from = boat.getLocation();
        // The boat is moved inside with its passenger kept, then a VehicleMoveEvent from the old
        // spot is fired. The lock must put the boat back at x 8.
        boat.teleport(new Location(world, 3, 64, 0.5), TeleportFlag.EntityState.RETAIN_PASSENGERS);
        dex.watch(admin, () -> dex.server.getPluginManager().callEvent(new VehicleMoveEvent(boat, from, boat.getLocation())));
        assertEquals(8, boat.getLocation().getX());
    }

    // The rules these jobs rest on.

    @Test
    void wallsLeaveSolidBlocksAndPlayersInTheLineAloneAndALockDuringARunOpensWithTheRun() {
        setUp(List.of());
        // Stone in the ring line must be neither replaced by glass nor removed on unlock.
        world.getBlockAt(-6, 66, 0).setType(Material.STONE);
        StandInPlayer alex = dex.join("Alex", false);
        // Alex stands in the ring line at x 6, z 2. His feet and head blocks at y 64 and 65 stay
        // air and glass starts at y 66.
        dex.move(alex, 6.5, 64, 2.5);
        dex.console("dorledex start example");
        dex.as(admin, "dorledex lock example");
        assertEquals(Material.STONE, block(-6, 66, 0));
        assertEquals(Material.AIR, block(6, 64, 2));
        assertEquals(Material.AIR, block(6, 65, 2));
        assertEquals(Material.RED_STAINED_GLASS, block(6, 66, 2));
        // A lock set during a run is lifted when the run stops.
        dex.console("dorledex stop example");
        assertEquals(Material.AIR, block(6, 66, 2));
        assertEquals(Material.STONE, block(-6, 66, 0));
    }

    @Test
    void anEnabledLockClosesWithTheRunAndTooLargeARingIsRefused() {
        setUp(List.of(), "lock.enabled", true);
        // With max-x 1000 the ring becomes too large, so the lock command fails. Setting it back
        // to 5 makes the start close the KOTH by itself because lock.enabled is true.
        dex.reload("koths/example.yml", "region.max-x", 1000);
        assertEquals(List.of("chat: [DorleDex] No se pudo cerrar el KOTH example."), dex.as(admin, "dorledex lock example"));
        dex.reload("koths/example.yml", "region.max-x", 5);
        dex.console("dorledex start example");
        assertEquals(Material.RED_STAINED_GLASS, block(6, 64, 0));
        assertEquals(List.of("chat: [DorleDex] El KOTH example ya está cerrado."), chat(dex.as(admin, "dorledex lock example")));
        dex.console("dorledex stop example");
        assertEquals(Material.AIR, block(6, 64, 0));
    }

    @Test
    void aRingThatStandsForATooLargeBarrierStaysClosedOverAReload() {
        setUp(List.of());
        // Adds a barrier box 100..199 by 100..199. After locking, a full reload must leave the
        // ring standing.
        dex.reload("koths/example.yml", "barriers.1", Map.of("world", "world", "min-x", 100, "min-y", 64, "min-z", 100,
                "max-x", 199, "max-y", 73, "max-z", 199));
        dex.as(admin, "dorledex lock example");
        dex.console("dorledex reload");
        assertEquals(Material.RED_STAINED_GLASS, block(6, 64, 0));
    }

    @Test
    void virtualWallsAreShownOnlyToClientsAndBoundaryLocksPlaceNothing() {
        // In VIRTUAL mode no block is placed in the world, but Steve's client is sent glass, and
        // air again on unlock.
        setUp(List.of(), "lock.mode", "VIRTUAL");
        StandInPlayer steve = dex.join("Steve", false);
        dex.as(admin, "dorledex lock example");
        assertEquals(Material.AIR, block(6, 64, 0));
        assertEquals(Material.RED_STAINED_GLASS, steve.sentBlock(world, 6, 64, 0).getMaterial());
        dex.as(admin, "dorledex unlock example");
        assertEquals(Material.AIR, steve.sentBlock(world, 6, 64, 0).getMaterial());

        // BOUNDARY mode places nothing anywhere, yet walking out at x 10 is still refused.
        dex.reload("config.yml", "lock.mode", "BOUNDARY");
        dex.as(admin, "dorledex lock example");
        assertEquals(Material.AIR, block(6, 64, 0));
        dex.move(steve, 10, 64, 0.5);
        assertEquals(0.5, steve.getLocation().getX());
    }

    @Test
    void anAllowedExitCommandLetsOneCommandTeleportOutAndBypassLetsAnyoneThrough() {
        // Combat checks are off, so an allowed exit command is let through.
        setUp(List.of(), "lock.exit.require-no-combat", false);
        StandInPlayer steve = dex.join("Steve", false);
        dex.as(admin, "dorledex lock example");
        assertFalse(teleport(steve, 20, TeleportCause.COMMAND));
        assertEquals(List.of("chat: Unknown command"), dex.as(steve, "spawn"));
        assertTrue(teleport(steve, 20, TeleportCause.COMMAND));
        assertFalse(teleport(steve, 0.5, TeleportCause.COMMAND));

        // The bypass permission lets Steve pearl back in and walk out through the wall.
        steve.grant("dorledex.admin.bypass.restrictions", true);
        assertTrue(teleport(steve, 0.5, TeleportCause.ENDER_PEARL));
        dex.move(steve, 10, 64, 0.5);
        assertEquals(10, steve.getLocation().getX());
    }

    @Test
    void theCombatPlaceholderIsAskedThroughPlaceholderApi() {
        setUp(List.of("PlaceholderAPI"));
        // Registers a "corepvp" expansion whose en_combate answer is "true" only for Steve. Any
        // other parameter gets null.
        new PlaceholderExpansion() {
            @Override public String getIdentifier() { return "corepvp"; }
            @Override public String getAuthor() { return "test"; }
            @Override public String getVersion() { return "1"; }

            @Override
            public String onRequest(OfflinePlayer player, String params) {
                return params.equals("en_combate") ? String.valueOf(player.getName().equals("Steve")) : null;
            }
        }.register();
        StandInPlayer steve = dex.join("Steve", false);
        StandInPlayer alex = dex.join("Alex", false);
        dex.as(admin, "dorledex lock example");
        // Steve is in combat, so /home is refused. Alex isn't, so his /home passes on to the
        // server.
        assertEquals(List.of("chat: [DorleDex] No puedes usar /home en combate."), dex.as(steve, "home"));
        assertEquals(List.of("chat: Unknown command"), dex.as(alex, "home"));
    }
}
