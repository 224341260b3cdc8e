/*
 * Round-trips data through the provider chosen by StorageManager, which is asserted to be H2,
 * inside a temporary folder. Covered cases: player records across a close and reopen, defaults for
 * unknown players, history order, and both leaderboards. Setup opens the fixture then the storage;
 * teardown closes them in reverse. Every provider call returns a future that is joined at once, so
 * each test runs strictly in sequence.
 */
package com.dorledex.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorledex.StandInFixture;
import com.dorledex.model.KothHistoryEntry;
import com.dorledex.user.PlayerData;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageManagerTest {
    @TempDir
    Path folder;
    private StandInFixture fixture;
    private StorageProvider storage;

    @BeforeEach
    void open() throws Exception {
        // An empty override map still yields H2, as openStorage asserts.
        fixture = new StandInFixture(folder, Map.of());
        storage = openStorage();
    }

    @AfterEach
    void close() {
        // The storage is closed before the fixture that supplied its plugin and config.
        storage.close().join();
        fixture.close();
    }

    private StorageProvider openStorage() {
        // A new manager per call lets a test reopen storage over the same folder, simulating a
        // restart.
        StorageManager manager = new StorageManager(fixture.plugin, fixture.config);
        manager.initialize();
        assertEquals("H2", manager.activeType());
        return manager.provider();
    }

    private static PlayerData player(String name, int points, int wins) {
        PlayerData data = new PlayerData(UUID.randomUUID(), name, "en_US");
        data.points(points);
        data.wins(wins);
        return data;
    }

    /**
     * Listing every field in order lets a list comparison check them all and show which one
     * differs, without relying on PlayerData equality.
     */
    private static List<Object> fields(PlayerData data) {
        return Arrays.asList(data.playerId(), data.playerName(), data.language(), data.wins(), data.participations(),
                data.capturesStarted(), data.capturesCompleted(), data.totalCaptureSeconds(), data.consecutiveWins(),
                data.lastWin(), data.points(), data.deathsDuringEvents(), data.killsInsideZones());
    }

    @Test
    void aSavedPlayerLoadsBackWithItsLatestSaveAfterARestart() {
        PlayerData data = player("Alex", 10, 1);
        data.language("ru_RU");
        data.recordParticipation();
        data.recordCaptureStarted();
        // Five billion exceeds the int range of 2,147,483,647, so this value survives only if it
        // is stored as a long.
        data.totalCaptureSeconds(5_000_000_000L);
        // The .123 fraction checks that millisecond precision survives.
        data.lastWin(Instant.parse("2024-05-01T10:15:30.123Z"));
        data.recordDeath();
        data.recordKill();
        storage.savePlayer(data).join();
        // The second save must overwrite the first: the loaded record has to show 99 points.
        data.points(99);
        storage.savePlayer(data).join();
        storage.close().join();
        storage = openStorage();
        // The name and language passed here are ignored for a known player; the stored ones come
        // back.
        assertEquals(fields(data), fields(storage.loadPlayer(data.playerId(), "Renamed", "es_ES").join()));
    }

    @Test
    void anUnknownPlayerLoadsFreshWithTheGivenNameAndLanguage() {
        UUID id = UUID.randomUUID();
        assertEquals(fields(new PlayerData(id, "Sam", "es_ES")), fields(storage.loadPlayer(id, "Sam", "es_ES").join()));
    }

    @Test
    void historyLoadsBackNewestFirst() {
        UUID winner = UUID.randomUUID();
        // Id 0 is passed in, and storage assigns the real id, so the expected entry below takes
        // its id from the loaded one.
        KothHistoryEntry first = new KothHistoryEntry(0, "arena", "Arena", winner, "Alex", "red", "Red",
                Instant.parse("2024-05-01T10:00:00Z"), 300, List.of(winner, UUID.randomUUID()), 120, List.of("money", "crate"));
        // Null winner fields and empty lists check that absent values round-trip as null and
        // empty.
        KothHistoryEntry second = new KothHistoryEntry(0, "desert", "Desert", null, null, null, null,
                Instant.parse("2024-05-02T10:00:00Z"), 60, List.of(), 0, List.of());
        storage.saveHistory(first).join();
        storage.saveHistory(second).join();
        List<KothHistoryEntry> history = storage.loadHistory().join();
        assertEquals(List.of("desert", "arena"), history.stream().map(KothHistoryEntry::kothId).toList());
        assertEquals(new KothHistoryEntry(history.get(1).id(), "arena", "Arena", winner, "Alex", "red", "Red",
                first.date(), 300, first.participants(), 120, first.rewards()), history.get(1));
        assertEquals(List.of(), history.get(0).participants());
        assertEquals(null, history.get(0).winnerId());
    }

    @Test
    void leaderboardsRankByPointsOrByWinsThenPoints() {
        for (PlayerData data : List.of(player("Cid", 50, 1), player("Bea", 50, 3), player("Ann", 20, 3),
                player("Dan", 0, 0), player("Eve", 90, 0))) {
            storage.savePlayer(data).join();
        }
        // By points with a limit of 3, Eve (90) comes first. Then Bea and Cid, tied at 50, come
        // back with Bea first.
        assertEquals(List.of("Eve", "Bea", "Cid"),
                storage.leaderboardByPoints(3).join().stream().map(PlayerData::playerName).toList());
        // By wins, Bea and Ann tie at 3 and Bea's 50 points beat Ann's 20. Cid with 1 win follows.
        // Dan and Eve have 0 wins and are left out, despite the limit of 10.
        assertEquals(List.of("Bea", "Ann", "Cid"),
                storage.leaderboardByWins(10).join().stream().map(PlayerData::playerName).toList());
    }
}
