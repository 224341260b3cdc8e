/*
 * Periodically shows each online player an action-bar line about one running KOTH. reload reads
 * settings and formats from the config and restarts a global timer. Each tick takes the running
 * KOTHs from KothService and schedules work on each player's entity scheduler, where
 * findTargetKoth picks the nearest KOTH and sendActionBar renders the format chosen by that KOTH's
 * status through TextService. Players opt out through toggle, which records them in a set read by
 * both the timer and the per-player tasks. Nothing is shown until reload runs, since enabled
 * starts false and the format fields start null.
 */
package com.dorledex.service;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class ActionBarService {
    private final ConfigManager configManager;
    private final KothService kothService;
    private final TextService textService;
    private final PluginScheduler scheduler;
    /**
     * Players who switched the bar off; a concurrent set because the global timer, the per-player
     * tasks and toggle may touch it from different threads.
     */
    private final Set<UUID> disabledPlayers = ConcurrentHashMap.newKeySet();
    private boolean enabled;
    private long updateIntervalTicks;
    private boolean onlyInWorld;
    private double maxDistanceBlocks;
    private String waitingFormat;
    private String activeFormat;
    private String capturingFormat;
    private String contestedFormat;
    private String deathmatchFormat;
    /**
     * Starts as a no-op handle so startUpdater and shutdown can cancel it before any timer exists.
     */
    private TaskHandle updateTask = TaskHandle.NOOP;

    public ActionBarService(
            ConfigManager configManager,
            KothService kothService,
            TextService textService,
            PluginScheduler scheduler
    ) {
        this.configManager = configManager;
        this.kothService = kothService;
        this.textService = textService;
        this.scheduler = scheduler;
    }

    public void reload() {
        FileConfiguration config = configManager.config();
        enabled = config.getBoolean("actionbar.enabled", true);
        // Clamped to at least one tick, so a configured 0 or -5 still gives a 1-tick period.
        updateIntervalTicks = Math.max(1L, config.getLong("actionbar.update-interval-ticks", 10L));
        onlyInWorld = config.getBoolean("actionbar.only-in-world", false);
        // The default of -1, like any value of 0 or below, turns off the distance limit in
        // findTargetKoth.
        maxDistanceBlocks = config.getDouble("actionbar.max-distance-blocks", -1D);
        waitingFormat = config.getString("actionbar.formats.waiting",
                "<gray>KOTH <white><koth_name> <gray>- <yellow>Comienza en <time_left_formatted>");
        activeFormat = config.getString("actionbar.formats.active",
                "<gray>KOTH <white><koth_name> <gray>| <yellow>Nadie capturando <gray>(<distance_arrow>)");
        capturingFormat = config.getString("actionbar.formats.capturing",
                "<gold><bold><koth_name></bold> <gray>| <green><capture_player> <gray>(<white><capture_progress>/<capture_required><gray>) <yellow><distance_arrow>");
        contestedFormat = config.getString("actionbar.formats.contested",
                "<red><bold>DISPUTADO!</bold> <gray><koth_name> <gray>| <yellow><distance_arrow>");
        deathmatchFormat = config.getString("actionbar.formats.deathmatch",
                "<dark_red><bold>MUERTE S\u00daBITA!</bold> <gray><koth_name> <gray>| <yellow><distance_arrow>");
        startUpdater();
    }

    public void startUpdater() {
        // Cancelling first keeps repeated reloads from stacking timers, and it stops the old timer
        // even when the bar is now disabled.
        updateTask.cancel();
        if (!enabled) return;
        // First run after 10 ticks, then every updateIntervalTicks.
        updateTask = scheduler.runGlobalTimer(this::tick, 10L, updateIntervalTicks);
    }

    public void shutdown() {
        updateTask.cancel();
        disabledPlayers.clear();
    }

    /**
     * Flips the opt-out and returns the new state: true means the bar is shown again, false means
     * it is now hidden (also returned for a null player).
     */
    public boolean toggle(Player player) {
        if (player == null) return false;
        UUID id = player.getUniqueId();
        if (disabledPlayers.contains(id)) {
            disabledPlayers.remove(id);
            return true;
        }
        disabledPlayers.add(id);
        return false;
    }

    /**
     * True when the player is not in the opt-out set; false for null.
     */
    public boolean isToggled(Player player) {
        return player != null && !disabledPlayers.contains(player.getUniqueId());
    }

    private void tick() {
        if (!enabled || kothService == null) return;
        // The running KOTHs are read once per tick and this one snapshot is shared by every player
        // task scheduled below.
        Collection<Koth> activeKoths = kothService.activeKoths();
        if (activeKoths.isEmpty()) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Checked here to avoid scheduling, and again inside the task because the player may
            // log out or toggle off before it runs.
            if (disabledPlayers.contains(player.getUniqueId())) continue;

            scheduler.runEntity(player, () -> {
                if (!player.isOnline() || disabledPlayers.contains(player.getUniqueId())) return;
                Koth targetKoth = findTargetKoth(player, activeKoths);
                if (targetKoth == null) return;
                sendActionBar(player, targetKoth);
            });
        }
    }

    /**
     * Picks the KOTH in the player's world with the smallest squared distance that is within
     * maxDistanceBlocks. A KOTH in another world is kept only while nothing has been chosen yet.
     * Since bestDistanceSq stays at MAX_VALUE, any later same-world KOTH in range replaces that
     * fallback. Example: with maxDistanceBlocks 50, a KOTH 60 blocks away gives 3600 > 2500 and is
     * skipped.
     */
    private Koth findTargetKoth(Player player, Collection<Koth> activeKoths) {
        Location playerLoc = player.getLocation();
        if (playerLoc == null || playerLoc.getWorld() == null) return null;

        Koth best = null;
        double bestDistanceSq = Double.MAX_VALUE;
        for (Koth koth : activeKoths) {
            Location kothLoc = kothCenter(koth);
            if (kothLoc == null || kothLoc.getWorld() == null) continue;
            // With onlyInWorld set, other-world KOTHs are dropped here, so the fallback below
            // cannot fire and null is returned when none shares the player's world.
            if (onlyInWorld && !kothLoc.getWorld().getName().equalsIgnoreCase(playerLoc.getWorld().getName())) continue;

            if (!kothLoc.getWorld().getName().equalsIgnoreCase(playerLoc.getWorld().getName())) {
                if (best == null) best = koth; // Fallback if there is no KOTH in the same world
                continue;
            }

            double distSq = playerLoc.distanceSquared(kothLoc);
            if (maxDistanceBlocks > 0 && distSq > maxDistanceBlocks * maxDistanceBlocks) continue;

            if (distSq < bestDistanceSq) {
                bestDistanceSq = distSq;
                best = koth;
            }
        }
        return best;
    }

    /**
     * Prefers the KOTH's own center, then the region's center; null when neither yields a
     * Location, which makes findTargetKoth skip the KOTH.
     */
    private Location kothCenter(Koth koth) {
        if (koth == null) return null;
        if (koth.center() != null) {
            Location loc = koth.center().toLocation();
            if (loc != null) return loc;
        }
        if (koth.region() != null) {
            Location loc = koth.region().center().toLocation();
            if (loc != null) return loc;
        }
        return null;
    }

    private void sendActionBar(Player player, Koth koth) {
        String format = formatForKoth(koth);
        // A missing or blank format for this status suppresses the bar; no other KOTH is tried
        // instead.
        if (format == null || format.isBlank()) return;

        PlaceholderContext context = PlaceholderContext.builder()
                .player(player)
                .koth(koth)
                .build();

        textService.sendActionBar(player, format, context);
    }

    /**
     * ACTIVE and any status not listed here use activeFormat.
     */
    private String formatForKoth(Koth koth) {
        if (koth.status() == KothStatus.CONTESTED) return contestedFormat;
        if (koth.status() == KothStatus.CAPTURING) return capturingFormat;
        if (koth.status() == KothStatus.DEATHMATCH) return deathmatchFormat;
        if (koth.status() == KothStatus.WAITING) return waitingFormat;
        return activeFormat;
    }
}
