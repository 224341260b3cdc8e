/*
 * Checks CuboidRegion. from builds a region from two corners, flooring them to block coordinates
 * and sorting each axis, and refuses corners in different worlds. contains tests a location
 * inclusively at whole-block bounds, within the region's world only. chunkKey packs chunk x and z
 * into one long, and chunkKeys lists the overlapped chunks under a cap. center, write and
 * fromSection round out the checks.
 */
package com.dorledex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInWorld;

class CuboidRegionTest {
    private final StandInWorld world = new StandInWorld("arena");
    private final StandInWorld other = new StandInWorld("other");

    @Test
    void cornersAreFlooredToBlocksAndNormalized() {
        // 5.9 floors to 5, -2.1 to -3 and -0.5 to -1, so x runs from -3 to 5, y from 64 to 70, and
        // z from -1 to 3.
        CuboidRegion region = CuboidRegion.from(new Location(world, 5.9, 70, -0.5), new Location(world, -2.1, 64, 3));
        assertEquals(new CuboidRegion(world.getUID(), "arena", -3, 64, -1, 5, 70, 3), region);
        // Volume counts blocks inclusively on each axis: 9 by 7 by 5 gives 315.
        assertEquals(9 * 7 * 5, region.volume());
    }

    @Test
    void cornersInDifferentOrNoWorldsAreRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> CuboidRegion.from(new Location(world, 0, 0, 0), new Location(other, 1, 1, 1)));
        assertThrows(IllegalArgumentException.class,
                () -> CuboidRegion.from(new Location(null, 0, 0, 0), new Location(world, 1, 1, 1)));
        // Two positions without ids and with different names count as different worlds.
        assertThrows(IllegalArgumentException.class, () -> CuboidRegion.from(
                new WorldPosition(null, "arena", 0, 0, 0), new WorldPosition(null, "other", 1, 1, 1)));
    }

    @Test
    void positionsWithoutIdsMatchTheirWorldByName() {
        CuboidRegion region = CuboidRegion.from(new WorldPosition(null, "Arena", 3, 1, 3), new WorldPosition(null, "arena", 0, 0, 0));
        // "Arena" and "arena" count as one world, and the first corner's name is kept.
        assertEquals(new CuboidRegion(null, "Arena", 0, 0, 0, 3, 1, 3), region);
    }

    @Test
    void containsIsInclusiveAndWorldBound() {
        CuboidRegion region = new CuboidRegion(world.getUID(), "arena", 0, 60, 0, 9, 70, 9);
        // 9.99 floors to block 9 and 70.5 to 70, both maximum blocks, so the point is still
        // inside.
        assertTrue(region.contains(new Location(world, 9.99, 70.5, 0)));
        assertFalse(region.contains(new Location(world, 10, 65, 5)));
        // -0.01 floors to block -1, just below the minimum.
        assertFalse(region.contains(new Location(world, -0.01, 65, 5)));
        assertFalse(region.contains(new Location(other, 5, 65, 5)));
        assertFalse(region.contains(null));
        // A region without an id matches the location's world by name, ignoring case.
        assertTrue(new CuboidRegion(null, "ARENA", 0, 60, 0, 9, 70, 9).contains(new Location(world, 5, 65, 5)));
    }

    @Test
    void chunkKeysKeepXLowAndZHighWithoutSignSpill() {
        // x fills the low 32 bits; -1 becomes 0xFFFFFFFF without sign-extending into the z half.
        assertEquals(0xFFFFFFFFL, CuboidRegion.chunkKey(-1, 0));
        // z fills the high 32 bits and leaves the low half zero.
        assertEquals(0xFFFFFFFF_00000000L, CuboidRegion.chunkKey(0, -1));
        assertEquals(2L | 3L << 32, CuboidRegion.chunkKey(2, 3));
    }

    @Test
    void chunkKeysCoverEveryOverlappedChunkOrNoneWhenOversized() {
        // Blocks x -1 to 16 fall in chunks -1, 0 and 1, and z 15 to 16 in chunks 0 and 1, so there
        // are six chunks, listed x-outer.
        CuboidRegion region = new CuboidRegion(UUID.randomUUID(), "arena", -1, 0, 15, 16, 10, 16);
        assertEquals(List.of(CuboidRegion.chunkKey(-1, 0), CuboidRegion.chunkKey(-1, 1), CuboidRegion.chunkKey(0, 0),
                CuboidRegion.chunkKey(0, 1), CuboidRegion.chunkKey(1, 0), CuboidRegion.chunkKey(1, 1)), region.chunkKeys(6));
        // A cap below the chunk count gives an empty list rather than a partial one.
        assertEquals(List.of(), region.chunkKeys(5));
    }

    @Test
    void centerIsInsideTheFloorOfTheRegion() {
        WorldPosition center = new CuboidRegion(null, "arena", 10, 64, -4, 11, 80, -1).center();
        // x 10 to 11 spans block edges 10 to 12, centered at 11.0, and z -4 to -1 spans -4 to 0,
        // centered at -2.0; y stays at the bottom, 64.
        assertEquals(new WorldPosition(null, "arena", 11.0, 64, -2.0), center);
    }

    @Test
    void sectionsReadBackNormalized() {
        YamlConfiguration yaml = new YamlConfiguration();
        // Written with corners reversed; the section reads back with min and max sorted.
        new CuboidRegion(world.getUID(), "arena", 9, 70, 9, 0, 60, 0).write(yaml);
        assertEquals(new CuboidRegion(world.getUID(), "arena", 0, 60, 0, 9, 70, 9), CuboidRegion.fromSection(yaml));
        assertNull(CuboidRegion.fromSection(null));
    }
}
