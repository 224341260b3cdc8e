package com.dorledex.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A box of blocks in one world. Bounds are inclusive block coordinates, so a single block has
 * min == max and a width of 1. Equality is by value, which lets sets and lists of barriers be
 * compared directly.
 */
public record CuboidRegion(UUID worldId, String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /**
     * Throws IllegalArgumentException when a corner has no world or the corners lie in different
     * worlds; callers report that as an invalid selection.
     */
    public static CuboidRegion from(Location pos1, Location pos2) {
        World world = pos1.getWorld();
        if (world == null || !world.equals(pos2.getWorld())) {
            throw new IllegalArgumentException("Both positions must be in the same loaded world.");
        }
        return new CuboidRegion(world.getUID(), world.getName(),
                pos1.getBlockX(), pos1.getBlockY(), pos1.getBlockZ(),
                pos2.getBlockX(), pos2.getBlockY(), pos2.getBlockZ()).normalized();
    }

    /**
     * Worlds are compared by id when both corners have one, otherwise by name ignoring case.
     */
    public static CuboidRegion from(WorldPosition pos1, WorldPosition pos2) {
        boolean sameWorld = pos1.worldId() != null && pos2.worldId() != null
                ? pos1.worldId().equals(pos2.worldId())
                : pos1.worldName() != null && pos1.worldName().equalsIgnoreCase(pos2.worldName());
        if (!sameWorld) {
            throw new IllegalArgumentException("Both positions must be in the same world.");
        }
        return new CuboidRegion(pos1.worldId() != null ? pos1.worldId() : pos2.worldId(), pos1.worldName(),
                block(pos1.x()), block(pos1.y()), block(pos1.z()),
                block(pos2.x()), block(pos2.y()), block(pos2.z())).normalized();
    }

    /**
     * A null section gives null. The bounds are normalized on load, so a hand-edited file with
     * swapped corners still works.
     */
    public static CuboidRegion fromSection(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        String worldName = section.getString("world");
        return new CuboidRegion(
                WorldPosition.worldId(section, worldName),
                worldName,
                section.getInt("min-x"),
                section.getInt("min-y"),
                section.getInt("min-z"),
                section.getInt("max-x"),
                section.getInt("max-y"),
                section.getInt("max-z")).normalized();
    }

    /**
     * Chunk X goes in the low 32 bits and Z in the high 32, masked so a negative X cannot
     * sign-extend over Z. The same layout is used wherever chunks are keyed.
     */
    public static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
    }

    public void write(ConfigurationSection section) {
        section.set("world", worldName);
        section.set("world-id", worldId == null ? null : worldId.toString());
        section.set("min-x", minX);
        section.set("min-y", minY);
        section.set("min-z", minZ);
        section.set("max-x", maxX);
        section.set("max-y", maxY);
        section.set("max-z", maxZ);
    }

    public CuboidRegion normalized() {
        return new CuboidRegion(worldId, worldName,
                Math.min(minX, maxX), Math.min(minY, maxY), Math.min(minZ, maxZ),
                Math.max(minX, maxX), Math.max(minY, maxY), Math.max(minZ, maxZ));
    }

    /**
     * False for a null location, a location without a world and any other world. The world is
     * matched by id when the region has one, otherwise by name ignoring case.
     */
    public boolean contains(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        World world = location.getWorld();
        boolean sameWorld = worldId != null ? worldId.equals(world.getUID()) : world.getName().equalsIgnoreCase(worldName);
        return sameWorld
                && location.getBlockX() >= minX && location.getBlockX() <= maxX
                && location.getBlockY() >= minY && location.getBlockY() <= maxY
                && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
    }

    /**
     * The horizontal middle on the floor of the region. The far edge is max + 1, so the point
     * always falls inside: x 10..11 gives 11.0, which is block 11.
     */
    public WorldPosition center() {
        return new WorldPosition(worldId, worldName, (minX + maxX + 1) / 2.0D, minY, (minZ + maxZ + 1) / 2.0D);
    }

    public int widthX() {
        return maxX - minX + 1;
    }

    public int height() {
        return maxY - minY + 1;
    }

    public int widthZ() {
        return maxZ - minZ + 1;
    }

    /**
     * Counted as a long, since a large region overflows an int.
     */
    public long volume() {
        return (long) widthX() * height() * widthZ();
    }

    /**
     * Keys of every chunk the region overlaps. An empty list means more than maxChunks, and the
     * caller then treats the region as oversized.
     */
    public List<Long> chunkKeys(int maxChunks) {
        int minChunkX = minX >> 4;
        int maxChunkX = maxX >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkZ = maxZ >> 4;
        long count = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        if (count > maxChunks) {
            return List.of();
        }
        List<Long> keys = new ArrayList<>((int) count);
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                keys.add(chunkKey(x, z));
            }
        }
        return keys;
    }

    private static int block(double coordinate) {
        return (int) Math.floor(coordinate);
    }
}
