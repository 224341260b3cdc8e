/*
 * Stores player statistics, KOTH definitions and KOTH history in SQL tables through JDBC.
 * Subclasses supply the driver class, URL, history id column type and any setup needed before
 * migration. initialize must run first: it loads the driver through the library manager's class
 * loader, builds the connection factory, then creates or upgrades the schema. After that, each
 * public storage call is queued on one daemon thread through run or supply, so database work runs
 * one task at a time in submission order. A call that fails because a table is gone triggers a
 * schema rebuild and one more try.
 */
package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.model.Koth;
import com.dorledex.model.KothHistoryEntry;
import com.dorledex.user.PlayerData;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

abstract class AbstractSqlStorageProvider implements StorageProvider {

    protected final JavaPlugin plugin;
    protected final ConfigManager configManager;
    protected final ExternalLibraryManager libraryManager;
    /**
     * Single daemon worker built in the constructor. With one thread, queued operations never
     * overlap, and the daemon flag keeps it from holding the JVM open.
     */
    protected final ExecutorService executor;
    /**
     * Set by initialize and null until then. connection(), and so every storage call, needs
     * initialize to have finished; close skips the factory while it is still null.
     */
    private SqlConnectionFactory connectionFactory;

    AbstractSqlStorageProvider(JavaPlugin plugin, ConfigManager configManager, ExternalLibraryManager libraryManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.libraryManager = libraryManager;
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DorleDex-SQL-Storage");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void initialize() {
        try {
            // The driver class is resolved through the class loader returned by loadLibraries, not
            // the plugin's own. An instance that is a java.sql.Driver is wrapped in DriverShim and
            // registered with DriverManager.
            ClassLoader classLoader = libraryManager.loadLibraries();
            Class<?> driverClass = Class.forName(driverClassName(), true, classLoader);
            Object driver = driverClass.getConstructor().newInstance();
            if (driver instanceof Driver jdbcDriver) {
                DriverManager.registerDriver(new DriverShim(jdbcDriver));
            }
            // Order matters here: the factory must exist before beforeMigrate and migrate, because
            // migrate opens its connection through it.
            this.connectionFactory = createConnectionFactory(classLoader);
            beforeMigrate();
            migrate();
        } catch (ReflectiveOperationException | SQLException exception) {
            throw new IllegalStateException("Could not initialize SQL storage using driver " + driverClassName(), exception);
        }
    }

    @Override
    public CompletableFuture<PlayerData> loadPlayer(UUID playerId, String playerName, String defaultLanguage) {
        // Runs on the storage thread. A missing row yields a fresh PlayerData built from the
        // supplied name and default language, and nothing is written until savePlayer is called.
        return supply(() -> {
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement("SELECT * FROM dorledex_players WHERE uuid = ?")) {
                statement.setString(1, playerId.toString());
                try (ResultSet result = statement.executeQuery()) {
                    if (!result.next()) {
                        return new PlayerData(playerId, playerName, defaultLanguage);
                    }
                    return readPlayerData(result, playerId, playerName, defaultLanguage);
                }
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not load player data for " + playerId, exception);
            }
        });
    }

    @Override
    public CompletableFuture<Void> savePlayer(PlayerData data) {
        return run(() -> {
            try (Connection connection = connection()) {
                // Delete-then-insert in one transaction acts as an upsert without dialect-specific
                // syntax. The rollback below undoes the delete if the insert fails, so a player
                // row is not left removed.
                connection.setAutoCommit(false);
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM dorledex_players WHERE uuid = ?");
                     PreparedStatement insert = connection.prepareStatement("""
                             INSERT INTO dorledex_players
                             (uuid, name, language, wins, participations, captures_started, captures_completed, total_capture_seconds,
                              consecutive_wins, last_win, points, deaths_during_events, kills_inside_zones)
                             VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                             """)) {
                    delete.setString(1, data.playerId().toString());
                    delete.executeUpdate();
                    insert.setString(1, data.playerId().toString());
                    insert.setString(2, data.playerName());
                    insert.setString(3, data.language());
                    insert.setInt(4, data.wins());
                    insert.setInt(5, data.participations());
                    insert.setInt(6, data.capturesStarted());
                    insert.setInt(7, data.capturesCompleted());
                    insert.setLong(8, data.totalCaptureSeconds());
                    insert.setInt(9, data.consecutiveWins());
                    // A null last win is stored as SQL NULL. On load, parseInstant turns it into
                    // Instant.EPOCH, so null does not round-trip.
                    insert.setString(10, data.lastWin() == null ? null : data.lastWin().toString());
                    insert.setInt(11, data.points());
                    insert.setInt(12, data.deathsDuringEvents());
                    insert.setInt(13, data.killsInsideZones());
                    insert.executeUpdate();
                    connection.commit();
                } catch (SQLException exception) {
                    connection.rollback();
                    throw exception;
                } finally {
                    // Restores autocommit on every path, so the connection is closed in its
                    // default mode whether the transaction committed or rolled back.
                    connection.setAutoCommit(true);
                }
            } catch (SQLException exception) {
                // Wrapping in an unchecked exception lets the error cross the Runnable boundary;
                // run then logs it and fails the returned future.
                throw new IllegalStateException("Could not save player data for " + data.playerId(), exception);
            }
        });
    }

    @Override
    public CompletableFuture<List<PlayerData>> leaderboardByPoints(int limit) {
        // Players with zero points are excluded and ties are broken by name. The limit is raised
        // to at least 1, so a limit of 0 or -3 still returns up to one row.
        return leaderboard("""
                SELECT * FROM dorledex_players
                WHERE points > 0
                ORDER BY points DESC, name ASC
                LIMIT ?
                """, Math.max(1, limit));
    }

    @Override
    public CompletableFuture<List<PlayerData>> leaderboardByWins(int limit) {
        // Same shape as the points board, but only players with at least one win, ordered by wins,
        // then points, then name.
        return leaderboard("""
                SELECT * FROM dorledex_players
                WHERE wins > 0
                ORDER BY wins DESC, points DESC, name ASC
                LIMIT ?
                """, Math.max(1, limit));
    }

    @Override
    public CompletableFuture<Void> saveKoth(Koth koth) {
        return run(() -> {
            // The KOTH is serialized into a YAML text under a koth section before any connection
            // is opened, so a serialization failure never starts a transaction.
            YamlConfiguration yaml = new YamlConfiguration();
            koth.write(yaml.createSection("koth"));
            String serialized = yaml.saveToString();
            try (Connection connection = connection()) {
                // Same transactional delete-then-insert pattern as savePlayer, keyed by the KOTH
                // id.
                connection.setAutoCommit(false);
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM dorledex_koths WHERE id = ?");
                     PreparedStatement insert = connection.prepareStatement("INSERT INTO dorledex_koths (id, yaml) VALUES (?, ?)")) {
                    delete.setString(1, koth.id());
                    delete.executeUpdate();
                    insert.setString(1, koth.id());
                    insert.setString(2, serialized);
                    insert.executeUpdate();
                    connection.commit();
                } catch (SQLException exception) {
                    connection.rollback();
                    throw exception;
                } finally {
                    connection.setAutoCommit(true);
                }
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not save KOTH " + koth.id(), exception);
            }
        });
    }

    @Override
    public CompletableFuture<List<KothHistoryEntry>> loadHistory() {
        return supply(() -> {
            List<KothHistoryEntry> history = new ArrayList<>();
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement("SELECT * FROM dorledex_history ORDER BY id DESC");
                 ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // Parsing is lenient: an unreadable winner id becomes null, a blank or bad
                    // date becomes Instant.EPOCH, and participants and rewards are split back into
                    // lists.
                    history.add(new KothHistoryEntry(
                            result.getLong("id"),
                            result.getString("koth_id"),
                            result.getString("koth_name"),
                            parseUuid(result.getString("winner_id")),
                            result.getString("winner_name"),
                            result.getString("winner_team_id"),
                            result.getString("winner_team_name"),
                            parseInstant(result.getString("date")),
                            result.getLong("duration_seconds"),
                            parseUuidList(result.getString("participants")),
                            result.getInt("final_progress_seconds"),
                            parseStringList(result.getString("rewards"))
                    ));
                }
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not load KOTH history.", exception);
            }
            return history;
        });
    }

    @Override
    public CompletableFuture<Void> saveHistory(KothHistoryEntry entry) {
        return run(() -> {
            // The id column is left out so the database assigns it using the definition from
            // historyIdDefinition.
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement("""
                         INSERT INTO dorledex_history
                         (koth_id, koth_name, winner_id, winner_name, winner_team_id, winner_team_name, date,
                          duration_seconds, participants, final_progress_seconds, rewards)
                         VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                         """)) {
                statement.setString(1, entry.kothId());
                statement.setString(2, entry.kothName());
                statement.setString(3, entry.winnerId() == null ? null : entry.winnerId().toString());
                statement.setString(4, entry.winnerName());
                statement.setString(5, entry.winnerTeamId());
                statement.setString(6, entry.winnerTeamName());
                // A missing date is filled with the current time, since the date column is NOT
                // NULL.
                statement.setString(7, entry.date() == null ? Instant.now().toString() : entry.date().toString());
                statement.setLong(8, entry.durationSeconds());
                // Participants are stored comma-separated and rewards pipe-separated;
                // parseUuidList and parseStringList split on the same characters on load, so a
                // reward keeps its shape only if it contains no pipe.
                statement.setString(9, joinUuidList(entry.participants()));
                statement.setInt(10, entry.finalProgressSeconds());
                statement.setString(11, String.join("|", entry.rewards()));
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not save KOTH history for " + entry.kothId(), exception);
            }
        });
    }

    @Override
    public CompletableFuture<Void> close() {
        // runAsync without an executor runs this on the common pool, because the storage executor
        // itself is the thing being shut down.
        return CompletableFuture.runAsync(() -> {
            executor.shutdown();
            try {
                // Queued work gets up to five seconds to finish; after that, shutdownNow
                // interrupts what is running and drops what is still queued.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag, still forces shutdown, and then goes on to release
                // the factory and libraries.
                Thread.currentThread().interrupt();
                executor.shutdownNow();
            }
            // The factory is closed only after the executor has stopped and been drained or
            // interrupted, so no queued task starts after its connections are gone.
            if (connectionFactory != null) {
                connectionFactory.close();
            }
            libraryManager.close();
        });
    }

    /**
     * Label used in the warning logged when createConnectionFactory falls back to DriverManager.
     */
    protected abstract String storageKey();

    /**
     * Fully qualified driver class, loaded in initialize and passed to the pooled factory.
     */
    protected abstract String driverClassName();

    protected abstract String jdbcUrl();

    /**
     * A blank username or password is left out of the properties rather than sent empty. ssl is
     * always set, to "true" or "false" from storage.sql.use-ssl, defaulting to false.
     */
    protected Properties connectionProperties() {
        Properties properties = new Properties();
        String username = configManager.database().getString("storage.sql.username", "");
        String password = configManager.database().getString("storage.sql.password", "");
        if (!username.isBlank()) {
            properties.setProperty("user", username);
        }
        if (!password.isBlank()) {
            properties.setProperty("password", password);
        }
        properties.setProperty("ssl", String.valueOf(configManager.database().getBoolean("storage.sql.use-ssl", false)));
        return properties;
    }

    protected Connection connection() throws SQLException {
        return connectionFactory.connection();
    }

    /**
     * Repeatable: the CREATE TABLE IF NOT EXISTS statements skip existing tables, and the
     * ensureColumn calls then add any column an older table lacks. It therefore runs at each start
     * and again during missing-table recovery.
     */
    protected void migrate() throws SQLException {
        try (Connection connection = connection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS dorledex_schema (version INTEGER NOT NULL)");
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dorledex_players (
                        uuid VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(64),
                        language VARCHAR(16),
                        wins INTEGER NOT NULL DEFAULT 0,
                        participations INTEGER NOT NULL DEFAULT 0,
                        captures_started INTEGER NOT NULL DEFAULT 0,
                        captures_completed INTEGER NOT NULL DEFAULT 0,
                        total_capture_seconds BIGINT NOT NULL DEFAULT 0,
                        consecutive_wins INTEGER NOT NULL DEFAULT 0,
                        last_win VARCHAR(64),
                        points INTEGER NOT NULL DEFAULT 0,
                        deaths_during_events INTEGER NOT NULL DEFAULT 0,
                        kills_inside_zones INTEGER NOT NULL DEFAULT 0
                    )
                    """);
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dorledex_koths (
                        id VARCHAR(64) PRIMARY KEY,
                        yaml TEXT NOT NULL
                    )
                    """);
            // The id column type is substituted from historyIdDefinition so each dialect supplies
            // its own auto-increment syntax.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS dorledex_history (
                        id %s,
                        koth_id VARCHAR(64) NOT NULL,
                        koth_name VARCHAR(128) NOT NULL,
                        winner_id VARCHAR(36),
                        winner_name VARCHAR(64),
                        winner_team_id VARCHAR(128),
                        winner_team_name VARCHAR(128),
                        date VARCHAR(64) NOT NULL,
                        duration_seconds BIGINT NOT NULL,
                        participants TEXT,
                        final_progress_seconds INTEGER NOT NULL,
                        rewards TEXT
                    )
                    """.formatted(historyIdDefinition()));
            // Each call probes one column and adds it with the given definition only when the
            // probe fails.
            ensureColumn(connection, "dorledex_players", "language", "VARCHAR(16)");
            ensureColumn(connection, "dorledex_players", "participations", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "captures_started", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "captures_completed", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "total_capture_seconds", "BIGINT NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "consecutive_wins", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "last_win", "VARCHAR(64)");
            ensureColumn(connection, "dorledex_players", "points", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "deaths_during_events", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_players", "kills_inside_zones", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_history", "winner_team_id", "VARCHAR(128)");
            ensureColumn(connection, "dorledex_history", "winner_team_name", "VARCHAR(128)");
            ensureColumn(connection, "dorledex_history", "participants", "TEXT");
            ensureColumn(connection, "dorledex_history", "final_progress_seconds", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn(connection, "dorledex_history", "rewards", "TEXT");
        }
    }

    /**
     * Default id column definition; H2StorageProvider overrides it.
     */
    protected String historyIdDefinition() {
        return "INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    /**
     * Hook called right before each migrate, both in initialize and in missing-table recovery; it
     * does nothing by default.
     */
    protected void beforeMigrate() {
    }

    /**
     * Queues a task on the storage thread. The task gets one retry after a missing-table recovery,
     * and any runtime failure that remains is logged as SEVERE and rethrown, so the returned
     * future completes exceptionally.
     */
    protected CompletableFuture<Void> run(Runnable runnable) {
        return CompletableFuture.runAsync(() -> {
            try {
                executeWithRetry(runnable);
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "SQL storage operation failed.", exception);
                throw exception;
            }
        }, executor);
    }

    /**
     * Value-returning counterpart of run, with the same retry and logging behaviour.
     */
    protected <T> CompletableFuture<T> supply(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return supplyWithRetry(supplier);
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.SEVERE, "SQL storage operation failed.", exception);
                throw exception;
            }
        }, executor);
    }

    /**
     * Only a missing-table failure is retried, and only once. A second failure, or any other
     * exception, propagates unchanged to run.
     */
    private void executeWithRetry(Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException exception) {
            if (isTableMissingException(exception)) {
                handleMissingTableAutoRecovery(exception);
                runnable.run(); // Retry the operation once
            } else {
                throw exception;
            }
        }
    }

    /**
     * Same single-retry rule as executeWithRetry, but it returns the supplier's value from
     * whichever attempt succeeds.
     */
    private <T> T supplyWithRetry(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException exception) {
            if (isTableMissingException(exception)) {
                handleMissingTableAutoRecovery(exception);
                return supplier.get(); // Retry the operation once
            } else {
                throw exception;
            }
        }
    }

    /**
     * Synchronized on the provider so two recoveries cannot run migrate at once. The logged detail
     * prefers the cause's message, such as the SQLException wrapped by loadPlayer's
     * IllegalStateException. If migration fails, the original exception is rethrown rather than
     * the migration error, so callers see the failure that triggered recovery.
     */
    private synchronized void handleMissingTableAutoRecovery(RuntimeException exception) {
        String detail = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
        plugin.getLogger().warning("Database table or file missing/deleted (" + detail + "). Re-creating database schema automatically...");
        try {
            beforeMigrate();
            migrate();
            plugin.getLogger().info("Database schema successfully re-created. Resuming SQL operation.");
        } catch (SQLException migrationException) {
            plugin.getLogger().log(Level.SEVERE, "Failed to re-create database schema after missing table error.", migrationException);
            throw exception;
        }
    }

    /**
     * Walks the whole cause chain, since storage tasks wrap SQLException in IllegalStateException.
     * Example: IllegalStateException("Could not load KOTH history.") with cause SQLException("no
     * such table: dorledex_history") fails every test on the outer exception. The loop then
     * reaches the cause, whose lowercased message contains "no such table", and returns true.
     */
    private boolean isTableMissingException(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlEx) {
                String message = sqlEx.getMessage() != null ? sqlEx.getMessage().toLowerCase(Locale.ROOT) : "";
                String sqlState = sqlEx.getSQLState() != null ? sqlEx.getSQLState() : "";
                int errorCode = sqlEx.getErrorCode();

                // Match on the message text of the SQL exception
                if (message.contains("no such table") || message.contains("doesn't exist") || (message.contains("table") && message.contains("not found"))) {
                    return true;
                }
                // Match on the SQL state
                if ("42S02".equalsIgnoreCase(sqlState) || "42P01".equalsIgnoreCase(sqlState)) {
                    return true;
                }
                // Match on the vendor error code
                if (errorCode == 1146 || errorCode == 90020) {
                    return true;
                }
            }
            // Fallback check on the message text of any cause
            String msg = current.getMessage() != null ? current.getMessage().toLowerCase(Locale.ROOT) : "";
            if (msg.contains("no such table:") || msg.contains("no such table ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by both leaderboard queries; the SQL must take the limit as its only parameter.
     */
    private CompletableFuture<List<PlayerData>> leaderboard(String sql, int limit) {
        return supply(() -> {
            List<PlayerData> leaderboard = new ArrayList<>();
            try (Connection connection = connection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setInt(1, limit);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        // Here the id, name and language come from the row itself, so the uuid
                        // column must hold a valid UUID string; otherwise UUID.fromString throws
                        // and the whole future fails.
                        leaderboard.add(readPlayerData(
                                result,
                                UUID.fromString(result.getString("uuid")),
                                result.getString("name"),
                                result.getString("language")
                        ));
                    }
                }
            } catch (SQLException exception) {
                throw new IllegalStateException("Could not load player leaderboard.", exception);
            }
            return leaderboard;
        });
    }

    /**
     * Null or blank name and language columns fall back to the supplied values. Counters are read
     * as stored, and last_win goes through parseInstant, so a missing value becomes Instant.EPOCH.
     */
    private PlayerData readPlayerData(ResultSet result, UUID playerId, String playerName, String defaultLanguage) throws SQLException {
        PlayerData data = new PlayerData(playerId, valueOrFallback(result.getString("name"), playerName), valueOrFallback(result.getString("language"), defaultLanguage));
        data.wins(result.getInt("wins"));
        data.participations(result.getInt("participations"));
        data.capturesStarted(result.getInt("captures_started"));
        data.capturesCompleted(result.getInt("captures_completed"));
        data.totalCaptureSeconds(result.getLong("total_capture_seconds"));
        data.consecutiveWins(result.getInt("consecutive_wins"));
        data.lastWin(parseInstant(result.getString("last_win")));
        data.points(result.getInt("points"));
        data.deathsDuringEvents(result.getInt("deaths_during_events"));
        data.killsInsideZones(result.getInt("kills_inside_zones"));
        return data;
    }

    private String valueOrFallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Probes the column with a query that matches no rows. If the probe throws for any reason, the
     * column is treated as missing and added with ALTER TABLE; a failing ALTER propagates out of
     * migrate.
     */
    private void ensureColumn(Connection connection, String table, String column, String definition) throws SQLException {
        try (Statement check = connection.createStatement()) {
            ResultSet ignored = check.executeQuery("SELECT " + column + " FROM " + table + " WHERE 1 = 0");
            if (ignored != null) {
                ignored.close();
            }
        } catch (SQLException missing) {
            try (Statement alter = connection.createStatement()) {
                alter.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        }
    }

    /**
     * Pool settings come from the database config, defaulting to 10 connections, 2 idle, a 10 s
     * connection timeout, a 10 min idle timeout and a 30 min lifetime. If building the pooled
     * factory throws ReflectiveOperationException, the same URL and properties go to
     * DriverManagerConnectionFactory after a warning.
     */
    private SqlConnectionFactory createConnectionFactory(ClassLoader classLoader) {
        Properties properties = connectionProperties();
        try {
            int maximumPoolSize = configManager.database().getInt("storage.sql.pool.maximum-pool-size", 10);
            int minimumIdle = configManager.database().getInt("storage.sql.pool.minimum-idle", 2);
            long connectionTimeout = configManager.database().getLong("storage.sql.pool.connection-timeout-milliseconds", 10000L);
            long idleTimeout = configManager.database().getLong("storage.sql.pool.idle-timeout-milliseconds", 600000L);
            long maximumLifetime = configManager.database().getLong("storage.sql.pool.maximum-lifetime-milliseconds", 1800000L);
            return new HikariConnectionFactory(
                    classLoader,
                    jdbcUrl(),
                    driverClassName(),
                    properties,
                    maximumPoolSize,
                    minimumIdle,
                    connectionTimeout,
                    idleTimeout,
                    maximumLifetime
            );
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("HikariCP is not available in libraries. Falling back to direct DriverManager connections for " + storageKey() + ".");
            return new DriverManagerConnectionFactory(jdbcUrl(), properties);
        }
    }

    /**
     * Blank or malformed text yields null instead of an exception, so one bad winner id does not
     * fail the whole history load.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Blank or unparsable text yields Instant.EPOCH, never null; both player last-win values and
     * history dates are read this way.
     */
    private Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return Instant.EPOCH;
        }
        try {
            return Instant.parse(value);
        } catch (RuntimeException ignored) {
            return Instant.EPOCH;
        }
    }

    /**
     * Splits on commas, trims each token and drops tokens that are not UUIDs. For example, "x, "
     * followed by one valid UUID yields a one-element list.
     */
    private List<UUID> parseUuidList(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        List<UUID> ids = new ArrayList<>();
        for (String token : value.split(",")) {
            UUID uuid = parseUuid(token.trim());
            if (uuid != null) {
                ids.add(uuid);
            }
        }
        return ids;
    }

    /**
     * A null or empty list becomes an empty string, which parseUuidList reads back as an empty
     * list.
     */
    private String joinUuidList(List<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        return String.join(",", ids.stream().map(UUID::toString).toList());
    }

    /**
     * Splits on a literal pipe, which the regex must escape; blank text gives an empty list. Per
     * List.of, the result is unmodifiable.
     */
    private List<String> parseStringList(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        return List.of(value.split("\\|"));
    }
}
