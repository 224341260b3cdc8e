/*
 * Shows one player a timed particle outline of a cuboid region, an optional vertical marker at its
 * center and, for a koth, its barrier boxes taken from KothLockService. show resolves the region's
 * world, cancels any earlier display for that viewer, reads three dust colours from config and
 * starts a global timer that runs every 10 ticks. Each run hops to the viewer's entity scheduler
 * to spawn particles only that player sees. The timer stops itself when the player leaves, changes
 * world or runs out of runs, and the tasks map keyed by player UUID lets stop and shutdown cancel
 * it from outside.
 */
package com.dorledex.service;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.WorldPosition;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Particle.DustOptions;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class RegionDisplayService {
    private static final long INTERVAL_TICKS = 10L;

    private final ConfigManager configManager;
    private final PluginScheduler scheduler;
    private final KothLockService lockService;
    /**
     * Holds at most one display per viewer; show replaces the previous entry, and the timer
     * removes its own entry when it ends.
     */
    private final Map<UUID, TaskHandle> tasks = new ConcurrentHashMap<>();

    public RegionDisplayService(ConfigManager configManager, PluginScheduler scheduler, KothLockService lockService) {
        this.configManager = configManager;
        this.scheduler = scheduler;
        this.lockService = lockService;
    }

    public boolean show(Player viewer, Koth koth, int seconds) {
        if (viewer == null || koth == null || koth.region() == null) return false;
        return show(viewer, koth.region(), koth.center(), koth, seconds);
    }

    public boolean show(Player viewer, CuboidRegion region, WorldPosition center, Koth kothOrNull, int seconds) {
        if (viewer == null || region == null) return false;
        // Looks the world up by UUID and falls back to the stored world name only when no UUID is
        // recorded.
        World targetWorld = region.worldId() == null ? Bukkit.getWorld(region.worldName()) : Bukkit.getWorld(region.worldId());
        if (targetWorld == null) return false;
        // Cancelling first keeps a second call from leaving two timers drawing for the same
        // player.
        stop(viewer);
        DustOptions regionDust = dust("display.region-color", "#00EB44");
        DustOptions centerDust = dust("display.center-color", "#F4D06F");
        DustOptions barrierDust = dust("display.barrier-color", "#FF4A4A");
        boolean showBarrier = kothOrNull != null && configManager.config().getBoolean("display.show-barrier", true);
        List<int[]> barriers = showBarrier ? lockService.barrierBoxes(kothOrNull) : List.of();
        Location centerLocation = center == null ? null : center.toLocation();
        // Converts seconds to timer runs at 20 ticks per second: 5 seconds gives 100 ticks / 10 =
        // 10 runs, and zero or negative seconds are raised to 1 second, giving 2 runs.
        long totalRuns = Math.max(1L, (Math.max(1, seconds) * 20L) / INTERVAL_TICKS);
        // A one-element array lets the lambda count runs, since captured locals must be
        // effectively final.
        final long[] runs = {0L};
        UUID viewerId = viewer.getUniqueId();
        TaskHandle handle = scheduler.runGlobalTimer(() -> {
            Player current = Bukkit.getPlayer(viewerId);
            // The check post-increments, so drawing happens on runs 0 through totalRuns - 1 and
            // the timer cancels itself on the run after that.
            if (current == null || !current.isOnline() || !current.getWorld().equals(targetWorld) || runs[0]++ >= totalRuns) {
                stop(viewerId);
                return;
            }
            // Particles are spawned on the player's own entity scheduler rather than on the global
            // timer.
            scheduler.runEntity(current, () -> {
                // Adds 1 to each max corner so the outline wraps the outer faces of the last
                // block, because block coordinates mark a block's lower corner.
                drawBox(current, region.minX(), region.minY(), region.minZ(), region.maxX() + 1, region.maxY() + 1, region.maxZ() + 1, regionDust, 0.5D);
                if (centerLocation != null && centerLocation.getWorld() != null && centerLocation.getWorld().equals(targetWorld)) {
                    // Spawns nine dust particles from 0 to 2 blocks above the center, 0.25 apart.
                    for (double y = 0D; y <= 2D; y += 0.25D) current.spawnParticle(Particle.DUST, centerLocation.getX(), centerLocation.getY() + y, centerLocation.getZ(), 1, 0D, 0D, 0D, 0D, centerDust);
                }
                for (int[] box : barriers) {
                    // Each barrier box is read as minX, minY, minZ, maxX, maxY, maxZ and drawn
                    // with a sparser 1-block spacing.
                    drawBox(current, box[0], box[1], box[2], box[3] + 1, box[4] + 1, box[5] + 1, barrierDust, 1.0D);
                }
            });
        }, 1L, INTERVAL_TICKS);
        tasks.put(viewerId, handle);
        return true;
    }

    public void stop(Player viewer) {
        if (viewer != null) stop(viewer.getUniqueId());
    }

    public void stop(UUID viewerId) {
        TaskHandle handle = tasks.remove(viewerId);
        if (handle != null) handle.cancel();
    }

    public void shutdown() {
        for (TaskHandle handle : tasks.values()) handle.cancel();
        tasks.clear();
    }

    private DustOptions dust(String path, String fallback) {
        // Parses the configured colour with the parsed default as its fallback, and that default
        // falls back to white in turn.
        return new DustOptions(KothLockService.parseColor(configManager.config().getString(path, fallback), KothLockService.parseColor(fallback, Color.WHITE)), 1.0f);
    }

    /**
     * Draws the 12 box edges: four along X (one per y,z pair), four along Z (one per y,x pair) and
     * four along Y (one per x,z pair).
     */
    static void drawBox(Player player, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, DustOptions dust, double step) {
        double[] xs = {minX, maxX};
        double[] ys = {minY, maxY};
        double[] zs = {minZ, maxZ};
        for (double y : ys) for (double z : zs) line(player, minX, y, z, maxX, y, z, dust, step);
        for (double y : ys) for (double x : xs) line(player, x, y, minZ, x, y, maxZ, dust, step);
        for (double x : xs) for (double z : zs) line(player, x, minY, z, x, maxY, z, dust, step);
    }

    private static void line(Player player, double x1, double y1, double z1, double x2, double y2, double z2, DustOptions dust, double baseStep) {
        double length = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
        if (length <= 0D) return;
        // Caps each edge at about 48 segments: a 10-block edge at step 0.5 gives 20 segments, but
        // a 100-block edge uses a step of 100/48, about 2.08.
        double step = Math.max(baseStep, length / 48D);
        int points = (int) Math.floor(length / step);
        for (int i = 0; i <= points; i++) {
            // The ratio is clamped to 1; the far endpoint is hit exactly only when the length is a
            // multiple of the step.
            double ratio = Math.min(1D, (i * step) / length);
            double x = x1 + (x2 - x1) * ratio;
            double y = y1 + (y2 - y1) * ratio;
            double z = z1 + (z2 - z1) * ratio;
            player.spawnParticle(Particle.DUST, x, y, z, 1, 0D, 0D, 0D, 0D, dust);
        }
    }
}
