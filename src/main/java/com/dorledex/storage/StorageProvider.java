package com.dorledex.storage;

import com.dorledex.model.Koth;
import com.dorledex.model.KothHistoryEntry;
import com.dorledex.user.PlayerData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Persistence behind the plugin. Every operation but initialize returns a future, so callers on
 * server threads never wait for the database.
 */
public interface StorageProvider {

    /**
     * Blocks until the store is ready; throws IllegalStateException when it cannot be opened.
     */
    void initialize();

    CompletableFuture<PlayerData> loadPlayer(UUID playerId, String playerName, String defaultLanguage);

    CompletableFuture<Void> savePlayer(PlayerData data);

    CompletableFuture<List<PlayerData>> leaderboardByPoints(int limit);

    CompletableFuture<List<PlayerData>> leaderboardByWins(int limit);

    CompletableFuture<Void> saveKoth(Koth koth);

    /**
     * Newest entry first.
     */
    CompletableFuture<List<KothHistoryEntry>> loadHistory();

    CompletableFuture<Void> saveHistory(KothHistoryEntry entry);

    /**
     * Completes once queued operations have drained and the connections are released.
     */
    CompletableFuture<Void> close();
}
