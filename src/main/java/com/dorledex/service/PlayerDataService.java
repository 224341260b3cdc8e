package com.dorledex.service;

import com.dorledex.language.LanguageService;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;
import com.dorledex.storage.StorageProvider;
import com.dorledex.user.PlayerData;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Keeps the data of online players in memory and writes changed entries back in batches, so
 * statistics updates on server threads never wait for the database. Leaderboards are served from a
 * cache for the same reason.
 */
public final class PlayerDataService {
    private final StorageProvider storageProvider;
    private final LanguageService languageService;
    private final PluginScheduler scheduler;
    /**
     * Concurrent because PlaceholderAPI threads, region threads and storage callbacks all read it.
     */
    private final Map<UUID, PlayerData> cache = new ConcurrentHashMap<>();
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();
    private volatile List<PlayerData> topPoints = List.of();
    private volatile List<PlayerData> topWins = List.of();
    private volatile int leaderboardCacheSize;
    private TaskHandle autoSaveTask = TaskHandle.NOOP;

    public PlayerDataService(StorageProvider storageProvider, LanguageService languageService, PluginScheduler scheduler) {
        this.storageProvider = storageProvider;
        this.languageService = languageService;
        this.scheduler = scheduler;
    }

    public Optional<PlayerData> cached(UUID playerId) {
        return Optional.ofNullable(cache.get(playerId));
    }

    /**
     * Never null: a player whose load has not finished yet gets fresh data, so a capture tick can
     * record on it at once.
     */
    public PlayerData requireCached(Player player) {
        return cache.computeIfAbsent(player.getUniqueId(),
                playerId -> new PlayerData(playerId, player.getName(), languageService.languageFor(player)));
    }

    public void markDirty(UUID playerId) {
        dirty.add(playerId);
    }

    /**
     * A player with no stored row starts with the language they would see now, so the load does
     * not switch their texts to another language.
     */
    public void load(Player player) {
        storageProvider.loadPlayer(player.getUniqueId(), player.getName(), languageService.languageFor(player))
                .thenAccept(data -> {
                    // A player who left before the load finished is not cached again.
                    if (player.isOnline()) cache.put(data.playerId(), data);
                });
    }

    /**
     * Saves a changed entry before dropping it; the storage thread runs that save ahead of any
     * later load of the same player.
     */
    public void unload(UUID playerId) {
        PlayerData data = cache.remove(playerId);
        if (dirty.remove(playerId) && data != null) save(data);
    }

    /**
     * The code is stored as given; callers check it with LanguageService.isAvailable first.
     */
    public void setLanguage(Player player, String code) {
        requireCached(player).language(code);
        markDirty(player.getUniqueId());
    }

    /**
     * At most limit entries, best first; fewer when fewer players rank or the cache is smaller.
     */
    public List<PlayerData> leaderboardByPoints(int limit) {
        return top(topPoints, limit);
    }

    public List<PlayerData> leaderboardByWins(int limit) {
        return top(topWins, limit);
    }

    /**
     * Replaces each cached ranking when its query completes; a failed query keeps the old one.
     */
    public void refreshLeaderboards(int cacheSize) {
        leaderboardCacheSize = cacheSize;
        storageProvider.leaderboardByPoints(cacheSize).thenAccept(leaderboard -> topPoints = List.copyOf(leaderboard));
        storageProvider.leaderboardByWins(cacheSize).thenAccept(leaderboard -> topWins = List.copyOf(leaderboard));
    }

    public void startAutoSave(int intervalSeconds) {
        autoSaveTask.cancel();
        long periodTicks = Math.max(1, intervalSeconds) * 20L;
        autoSaveTask = scheduler.runGlobalTimer(this::saveDirty, periodTicks, periodTicks);
    }

    /**
     * Queues a save of every cached player; the storage provider's close then waits for them.
     */
    public void shutdown() {
        autoSaveTask.cancel();
        dirty.clear();
        cache.values().forEach(this::save);
    }

    /**
     * The timer only queues the saves; they run on the storage thread. Rankings are refreshed
     * after them, since only saved statistics can change them.
     */
    private void saveDirty() {
        boolean saved = false;
        for (UUID playerId : List.copyOf(dirty)) {
            dirty.remove(playerId);
            PlayerData data = cache.get(playerId);
            if (data != null) {
                save(data);
                saved = true;
            }
        }
        if (saved) refreshLeaderboards(leaderboardCacheSize);
    }

    /**
     * A failed save marks the player dirty again, so the next autosave retries it while the player
     * is still cached.
     */
    private void save(PlayerData data) {
        storageProvider.savePlayer(data).whenComplete((ignored, failure) -> {
            if (failure != null && cache.containsKey(data.playerId())) dirty.add(data.playerId());
        });
    }

    private List<PlayerData> top(List<PlayerData> leaderboard, int limit) {
        return leaderboard.subList(0, Math.max(0, Math.min(limit, leaderboard.size())));
    }
}
