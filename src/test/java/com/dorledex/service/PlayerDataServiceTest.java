/*
 * Checks PlayerDataService's cache, autosave, unload, shutdown and leaderboards against
 * RecordingStorage, an in-memory StorageProvider that notes each save by player name. start caches
 * Alex and Bea before each test. Autosave intervals are in seconds and the fake server advances 20
 * ticks per second, which the tick counts below rely on.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.StandInFixture;
import com.dorledex.language.LanguageService;
import com.dorledex.model.Koth;
import com.dorledex.model.KothHistoryEntry;
import com.dorledex.scheduler.ReflectivePluginScheduler;
import com.dorledex.storage.StorageProvider;
import com.dorledex.user.PlayerData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class PlayerDataServiceTest {
    @TempDir
    Path folder;
    private StandInFixture fixture;
    private final RecordingStorage storage = new RecordingStorage();
    private PlayerDataService service;
    private StandInPlayer alex;
    private StandInPlayer bea;

    /** Saves are recorded by name and complete at once; the next one fails while failures is above zero. */
    private static final class RecordingStorage implements StorageProvider {
        /**
         * Names are added in save order, failed saves included.
         */
        final List<String> saved = new ArrayList<>();
        /**
         * The post-decrement fails a save while the count is above zero. With 1, the first save
         * fails and later ones succeed. The count going negative afterwards changes nothing.
         */
        int failures;
        List<PlayerData> ranking = List.of();
        /**
         * When null, loads finish at once with fresh data. When set, every load waits on this
         * future until the test completes it.
         */
        CompletableFuture<PlayerData> pendingLoad;

        public void initialize() {}

        public CompletableFuture<PlayerData> loadPlayer(UUID id, String name, String language) {
            return pendingLoad != null ? pendingLoad : CompletableFuture.completedFuture(new PlayerData(id, name, language));
        }

        public CompletableFuture<Void> savePlayer(PlayerData data) {
            saved.add(data.playerName());
            return failures-- > 0 ? CompletableFuture.failedFuture(new IllegalStateException("down"))
                    : CompletableFuture.completedFuture(null);
        }

        public CompletableFuture<List<PlayerData>> leaderboardByPoints(int limit) {
            // Cut to at most limit entries, so a limit larger than the list returns all of it.
            return CompletableFuture.completedFuture(ranking.subList(0, Math.min(limit, ranking.size())));
        }

        public CompletableFuture<List<PlayerData>> leaderboardByWins(int limit) {
            return leaderboardByPoints(limit);
        }

        public CompletableFuture<Void> saveKoth(Koth koth) {
            return CompletableFuture.completedFuture(null);
        }

        public CompletableFuture<List<KothHistoryEntry>> loadHistory() {
            return CompletableFuture.completedFuture(List.of());
        }

        public CompletableFuture<Void> saveHistory(KothHistoryEntry entry) {
            return CompletableFuture.completedFuture(null);
        }

        public CompletableFuture<Void> close() {
            return CompletableFuture.completedFuture(null);
        }
    }

    @BeforeEach
    void start() throws Exception {
        fixture = new StandInFixture(folder, Map.of());
        service = new PlayerDataService(storage, new LanguageService(fixture.config), new ReflectivePluginScheduler(fixture.plugin));
        alex = fixture.server.join("Alex", false);
        bea = fixture.server.join("Bea", false);
        service.requireCached(alex);
        service.requireCached(bea);
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    @Test
    void autosaveSavesEachChangeOnceThenRefreshesTheRankings() {
        // Refreshing while storage has no ranking caches an empty list, so the board stays empty
        // until the next refresh.
        service.refreshLeaderboards(10);
        storage.ranking = List.of(new PlayerData(UUID.randomUUID(), "Top", "en_US"));
        // Changing the language marks Alex as changed.
        service.setLanguage(alex, "ru_RU");
        service.startAutoSave(5);
        // A 5-second autosave runs at tick 100. At 99 nothing is saved and the rankings are still
        // the old empty ones.
        fixture.server.tick(99);
        assertEquals(List.of(), storage.saved);
        assertEquals(List.of(), service.leaderboardByPoints(10));
        fixture.server.tick(1);
        assertEquals(List.of("Alex"), storage.saved);
        assertEquals(storage.ranking, service.leaderboardByPoints(10));
        // Alex is clean after the save, so the next run saves nothing.
        fixture.server.tick(100);
        assertEquals(List.of("Alex"), storage.saved);
    }

    @Test
    void aFailedSaveIsRetriedByTheNextAutosave() {
        storage.failures = 1;
        service.markDirty(alex.getUniqueId());
        // With one-second runs over 60 ticks, the first save fails, the second retries and
        // succeeds, and the third finds nothing to save.
        service.startAutoSave(1);
        fixture.server.tick(60);
        assertEquals(List.of("Alex", "Alex"), storage.saved);
    }

    @Test
    void unloadSavesOnlyAChangedPlayerAndForgetsBoth() {
        service.markDirty(alex.getUniqueId());
        // Bea was never changed, so unloading her saves nothing, yet both leave the cache.
        service.unload(alex.getUniqueId());
        service.unload(bea.getUniqueId());
        assertEquals(List.of("Alex"), storage.saved);
        assertTrue(service.cached(alex.getUniqueId()).isEmpty());
        assertTrue(service.cached(bea.getUniqueId()).isEmpty());
    }

    @Test
    void shutdownSavesEveryCachedPlayerAndStopsTheAutosave() {
        service.markDirty(alex.getUniqueId());
        service.startAutoSave(1);
        // Shutdown saves unchanged Bea too. Save order isn't fixed, so the names are sorted before
        // comparing. Forty later ticks add no saves.
        service.shutdown();
        assertEquals(List.of("Alex", "Bea"), storage.saved.stream().sorted().toList());
        fixture.server.tick(40);
        assertEquals(2, storage.saved.size());
    }

    @Test
    void aLoadFinishingAfterTheQuitIsNotCached() {
        StandInPlayer cid = fixture.server.join("Cid", false);
        storage.pendingLoad = new CompletableFuture<>();
        // The load stays pending while Cid quits. Its late result must not put him back in the
        // cache.
        service.load(cid);
        fixture.server.quit(cid);
        storage.pendingLoad.complete(new PlayerData(cid.getUniqueId(), "Cid", "en_US"));
        assertTrue(service.cached(cid.getUniqueId()).isEmpty());
    }

    @Test
    void leaderboardsServeTheLastRefreshCutToTheLimit() {
        storage.ranking = List.of(new PlayerData(UUID.randomUUID(), "A", "en_US"), new PlayerData(UUID.randomUUID(), "B", "en_US"));
        service.refreshLeaderboards(10);
        // Leaderboard reads come from the last refresh, cut to the given limit.
        assertEquals(storage.ranking.subList(0, 1), service.leaderboardByWins(1));
        assertEquals(storage.ranking, service.leaderboardByPoints(5));
    }
}
