package com.dorledex.model;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A point in a world that survives the world being unloaded. The world is kept by id and by name;
 * the id wins when present, and the name covers positions written by hand without one.
 */
public record WorldPosition(UUID worldId, String worldName, double x, double y, double z) {
    public static WorldPosition from(Location location) {
        World world = location.getWorld();
        return new WorldPosition(world.getUID(), world.getName(), location.getX(), location.getY(), location.getZ());
    }

    /**
     * A null section gives null, so a KOTH without a stored center falls back to its region.
     */
    public static WorldPosition fromSection(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        String worldName = section.getString("world");
        return new WorldPosition(
                worldId(section, worldName),
                worldName,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"));
    }

    /**
     * Uses the same keys as fromSection. A null id removes "world-id", so the name alone is read
     * back.
     */
    public void write(ConfigurationSection section) {
        section.set("world", worldName);
        section.set("world-id", worldId == null ? null : worldId.toString());
        section.set("x", x);
        section.set("y", y);
        section.set("z", z);
    }

    /**
     * Null when the world is not loaded, which callers treat like a missing position.
     */
    public Location toLocation() {
        World world = worldId != null ? Bukkit.getWorld(worldId) : worldName == null ? null : Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, x, y, z);
    }

    /**
     * Reads "world-id", or takes the id of the loaded world with that name when it is missing or
     * unreadable. The region index only files regions that carry a world id.
     */
    static UUID worldId(ConfigurationSection section, String worldName) {
        String raw = section.getString("world-id");
        if (raw != null && !raw.isBlank()) {
            try {
                return UUID.fromString(raw.trim());
            } catch (IllegalArgumentException ignored) {
                // Falls through to the lookup by name.
            }
        }
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        return world == null ? null : world.getUID();
    }
}
