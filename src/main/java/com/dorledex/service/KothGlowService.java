/*
 * Draws a thin glowing block-display slab over a KOTH's capture region. show clears any earlier
 * display and stores a fresh request token for the KOTH id. It then hops through two
 * location-bound scheduler tasks: the first finds the floor height at the center, and the second
 * spawns the display at the region's minimum corner. Each step compares the stored token with its
 * own, so a later show or hide for the same id makes pending work stop or remove what it spawned.
 * The displays and requests maps, keyed by KOTH id, are shared by these tasks, hide and shutdown.
 */
package com.dorledex.service;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.scheduler.PluginScheduler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class KothGlowService {
    private final Plugin plugin;
    private final ConfigManager configManager;
    private final PluginScheduler scheduler;
    /**
     * At most one live display per KOTH id.
     */
    private final Map<String, BlockDisplay> displays = new ConcurrentHashMap<>();
    /**
     * Latest request token per KOTH id; the identity comparison tells a pending task whether it is
     * still wanted.
     */
    private final Map<String, Object> requests = new ConcurrentHashMap<>();

    public KothGlowService(Plugin plugin, ConfigManager configManager, PluginScheduler scheduler) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.scheduler = scheduler;
    }

    public void show(Koth koth) {
        // Hiding first makes a repeated show replace the slab rather than add a second one; it
        // also runs when glow is disabled, so the old slab is still removed.
        hide(koth);
        if (koth == null || koth.region() == null || !configManager.config().getBoolean("glow.enabled", true)) {
            return;
        }
        CuboidRegion region = koth.region();
        // The world UUID is used when present, the name only otherwise.
        World world = region.worldId() == null
                ? Bukkit.getWorld(region.worldName())
                : Bukkit.getWorld(region.worldId());
        if (world == null) return;

        Object request = new Object();
        requests.put(koth.id(), request);
        Location center = koth.center() == null ? null : koth.center().toLocation();
        // Falls back to the region's minimum corner when the center is missing or lies in another
        // world.
        if (center == null || !world.equals(center.getWorld())) {
            center = new Location(world, region.minX(), region.minY(), region.minZ());
        }
        Location floor = center;

        // Resolve the exact chunk owner first, then spawn on that region.
        scheduler.runAtLocation(floor, () -> {
            // A later show or hide replaced or removed the token, so this stale task does nothing.
            if (requests.get(koth.id()) != request) return;
            // The slab is lifted 0.02 above the detected floor and placed at the region's minimum
            // corner, a different location from floor, hence the second scheduling on the anchor.
            Location anchor = new Location(world, region.minX(), floorY(floor, world) + 0.02, region.minZ());
            scheduler.runAtLocation(anchor, () -> {
                if (requests.get(koth.id()) != request) return;
                try {
                    spawn(koth, region, world, anchor, request);
                } catch (RuntimeException exception) {
                    plugin.getLogger().log(Level.WARNING, "Could not show the glow of KOTH " + koth.id(), exception);
                }
            });
        });
    }

    private void spawn(Koth koth, CuboidRegion region, World world, Location location, Object request) {
        Material material = Material.matchMaterial(configManager.config()
                .getString("glow.material", "PINK_STAINED_GLASS"));
        if (material == null || !material.isBlock()) material = Material.PINK_STAINED_GLASS;
        Material block = material;
        Color color = KothLockService.parseColor(
                configManager.config().getString("glow.color", "#F5A3D9"),
                Color.fromRGB(0xF5A3D9)
        );
        // View range is clamped to 0.5..16, so 40 becomes 16 and 0.1 becomes 0.5.
        float range = (float) Math.max(0.5, Math.min(16.0,
                configManager.config().getDouble("glow.view-range", 3.0)));
        BlockDisplay display = world.spawn(location, BlockDisplay.class, entity -> {
            entity.setBlock(block.createBlockData());
            // Scaling one block by widthX, 0.04 and widthZ from the minimum corner stretches it
            // into a thin sheet over the region's footprint.
            entity.setTransformation(new Transformation(
                    new Vector3f(),
                    new AxisAngle4f(),
                    new Vector3f(region.widthX(), 0.04F, region.widthZ()),
                    new AxisAngle4f()
            ));
            entity.setGlowing(true);
            entity.setGlowColorOverride(color);
            entity.setBrightness(new Display.Brightness(15, 15));
            entity.setViewRange(range);
            entity.setPersistent(false);
            entity.addScoreboardTag("dorledex_capture_glow");
        });
        // Swapping in the new display removes any one left from an overlapping spawn. If the token
        // changed while spawning, the new display is removed again, and remove(key, value) keeps
        // this from deleting a newer display.
        BlockDisplay previous = displays.put(koth.id(), display);
        if (previous != null) remove(previous);
        if (requests.get(koth.id()) != request && displays.remove(koth.id(), display)) remove(display);
    }

    /**
     * Scans down nine blocks, starting one above the center's block and staying inside the world
     * height. It returns the top of the first solid block, or the center's own y when the chunk is
     * unloaded or nothing solid is found. Example: center y 64 and a solid block at 61 gives 62.
     */
    private double floorY(Location center, World world) {
        if (!world.isChunkLoaded(center.getBlockX() >> 4, center.getBlockZ() >> 4)) {
            return center.getY();
        }
        int x = center.getBlockX();
        int z = center.getBlockZ();
        int top = Math.min(world.getMaxHeight() - 1, center.getBlockY() + 1);
        for (int y = top; y >= Math.max(world.getMinHeight(), top - 8); y--) {
            if (world.getBlockAt(x, y, z).getType().isSolid()) return y + 1D;
        }
        return center.getY();
    }

    public void hide(Koth koth) {
        if (koth == null) return;
        requests.remove(koth.id());
        BlockDisplay display = displays.remove(koth.id());
        if (display != null) remove(display);
    }

    private void remove(BlockDisplay display) {
        // Off Folia and already on the main thread, the entity is removed at once; otherwise
        // removal goes through its entity scheduler, and is skipped when the plugin is disabled.
        if (!scheduler.isFolia() && Bukkit.isPrimaryThread()) {
            display.remove();
        } else if (plugin.isEnabled()) {
            scheduler.runEntity(display, display::remove);
        }
    }

    public void shutdown() {
        // Clearing the tokens makes any pending spawn discard its display. The copy lets the loop
        // run while the map may change, and one failed removal does not stop the rest.
        requests.clear();
        for (BlockDisplay display : List.copyOf(displays.values())) {
            try {
                display.remove();
            } catch (RuntimeException ignored) {
                // Removal failures during shutdown are ignored.
            }
        }
        displays.clear();
    }
}
