/*
 * Shows a per-player sidebar scoreboard for the first active KOTH, rebuilt on a repeating timer.
 * reload reads settings and restarts the timer, and each tick queues an update per online player
 * on that player's entity scheduler. Per-player boards live in activeScoreboards, and players in
 * disabledPlayers get theirs removed instead. Each visible line is a team prefix attached to a
 * fixed hidden entry. When the feature is off, no KOTH is active, or the service shuts down,
 * clearAll restores the main scoreboard.
 */
package com.dorledex.service;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.hook.TabHook;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class ScoreboardService {
    private final ConfigManager configManager;
    private final KothService kothService;
    private final TextService textService;
    private final PluginScheduler scheduler;
    private final TabHook tabHook;
    /**
     * Holds one board per player that currently sees the sidebar, and is read and written from
     * entity-scheduled tasks as well as the global timer.
     */
    private final Map<UUID, PlayerScoreboardState> activeScoreboards = new ConcurrentHashMap<>();
    /**
     * Players who opted out with toggle. Only shutdown clears this set, so reload keeps it.
     */
    private final Set<UUID> disabledPlayers = ConcurrentHashMap.newKeySet();

    private boolean enabled;
    private long updateIntervalTicks;
    private boolean tabIntegrationEnabled;
    private boolean pauseTabScoreboard;
    private String title;
    private List<String> rawLines;
    private TaskHandle updateTask = TaskHandle.NOOP;

    public ScoreboardService(ConfigManager configManager, KothService kothService, TextService textService, PluginScheduler scheduler, TabHook tabHook) {
        this.configManager = configManager;
        this.kothService = kothService;
        this.textService = textService;
        this.scheduler = scheduler;
        this.tabHook = tabHook;
    }

    public void reload() {
        FileConfiguration config = configManager.config();
        enabled = config.getBoolean("scoreboard.enabled", true);
        // A configured interval of 0 or less is raised to 1 tick, so the timer always has a
        // positive period.
        updateIntervalTicks = Math.max(1L, config.getLong("scoreboard.update-interval-ticks", 10L));
        tabIntegrationEnabled = config.getBoolean("scoreboard.tab-integration.enabled", true);
        pauseTabScoreboard = config.getBoolean("scoreboard.tab-integration.pause-tab-scoreboard", true);
        title = config.getString("scoreboard.title", "<gradient:#FF1744:#9C27B0><bold>DORLEDEX EVENT</bold></gradient>");
        rawLines = config.getStringList("scoreboard.lines");
        // A missing or empty lines list falls back to the built-in layout below.
        if (rawLines.isEmpty()) {
            rawLines = List.of(
                "<gray><st>--------------------</st>",
                "<white>KOTH: <gold><active_koth_name>",
                "<white>Estado: <status>",
                "<white>Dominador: <green><capture_player>",
                "<white>Progreso: <yellow><capture_progress>/<capture_required>",
                "<white>Tiempo restante: <aqua><time_left_formatted>",
                "<white>Radar: <yellow><distance_arrow>",
                "<gray><st>--------------------</st>"
            );
        }
        startUpdater();
    }

    public void startUpdater() {
        // Cancelling first keeps repeated reloads from stacking timers. The initial NOOP handle
        // makes the first call harmless.
        updateTask.cancel();
        if (!enabled) {
            clearAll();
            return;
        }
        updateTask = scheduler.runGlobalTimer(this::tick, 10L, updateIntervalTicks);
    }

    public void shutdown() {
        updateTask.cancel();
        clearAll();
        disabledPlayers.clear();
    }

    /**
     * Returns true when the player is re-enabled, and their board comes back on the next tick.
     * Returns false when the player is disabled, and their board is removed at once.
     */
    public boolean toggle(Player player) {
        if (player == null) return false;
        UUID id = player.getUniqueId();
        if (disabledPlayers.contains(id)) {
            disabledPlayers.remove(id);
            return true;
        }
        disabledPlayers.add(id);
        removeScoreboard(player);
        return false;
    }

    public boolean isToggled(Player player) {
        return player != null && !disabledPlayers.contains(player.getUniqueId());
    }

    /**
     * Every exit path that shows nothing calls clearAll, so stale boards disappear when the last
     * KOTH ends.
     */
    private void tick() {
        if (!enabled || kothService == null) {
            clearAll();
            return;
        }
        Collection<Koth> activeKoths = kothService.activeKoths();
        if (activeKoths.isEmpty()) {
            clearAll();
            return;
        }
        // Only the first KOTH the collection yields is displayed, even if several are active.
        Koth primaryKoth = activeKoths.stream().findFirst().orElse(null);
        if (primaryKoth == null) {
            clearAll();
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            scheduler.runEntity(player, () -> {
                // The task runs later, so the player may have logged out in between.
                if (!player.isOnline()) return;
                if (disabledPlayers.contains(player.getUniqueId())) {
                    removeScoreboard(player);
                    return;
                }
                updateScoreboard(player, primaryKoth);
            });
        }
        // Drops stored state for players who left, without touching their scoreboard.
        cleanupOfflinePlayers();
    }

    private void cleanupOfflinePlayers() {
        for (UUID uuid : new ArrayList<>(activeScoreboards.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                activeScoreboards.remove(uuid);
            }
        }
    }

    private void updateScoreboard(Player player, Koth koth) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) return;

        UUID uuid = player.getUniqueId();
        PlayerScoreboardState state;
        try {
            // The board is built once per player. Later ticks only refresh the title and lines on
            // the stored objective.
            state = activeScoreboards.computeIfAbsent(uuid, id -> {
                // The TAB plugin's scoreboard is paused before ours is set, and removeScoreboard
                // resumes it under the same conditions.
                if (tabIntegrationEnabled && pauseTabScoreboard && tabHook != null && tabHook.isEnabled()) {
                    tabHook.pauseScoreboard(player);
                }
                Scoreboard sb = manager.getNewScoreboard();
                Objective obj = sb.registerNewObjective("dorledex", "dummy", textService.legacy(player, title, PlaceholderContext.of(koth)));
                obj.setDisplaySlot(DisplaySlot.SIDEBAR);
                player.setScoreboard(sb);
                return new PlayerScoreboardState(sb, obj);
            });
        } catch (UnsupportedOperationException exception) {
            if (scheduler.isFolia()) {
                updateTask.cancel();
                activeScoreboards.clear();
                configManager.logger().info("Bukkit scoreboard is not supported on this Folia build; DorleDex sidebar scoreboard disabled.");
                return;
            }
            throw exception;
        }

        PlaceholderContext context = PlaceholderContext.builder().player(player).koth(koth).build();

        state.objective.setDisplayName(textService.legacy(player, title, context));

        List<String> lines = textService.strings(player, rawLines, context);
        // The loop writes at most 15 lines, and extra configured lines are not shown.
        int total = Math.min(15, lines.size());

        for (int i = 0; i < total; i++) {
            int score = total - i;
            String text = lines.get(i);
            // Invisible, unique entry per line; the visible text lives in the team prefix
            String entryKey = String.format("§%c§r", 'a' + i);

            Team team = state.scoreboard.getTeam("line_" + i);
            // The team and its entry are created once per index, and afterwards only the prefix
            // text changes.
            if (team == null) {
                team = state.scoreboard.registerNewTeam("line_" + i);
                team.addEntry(entryKey);
            }

            team.setPrefix(TextService.legacy(textService.component(player, text, context)));
            state.objective.getScore(entryKey).setScore(score);
        }

        // If the line count shrinks, for example from 8 to 6, the teams and scores for indexes 6
        // and 7 are removed so no old lines linger.
        for (int i = total; i < 15; i++) {
            Team team = state.scoreboard.getTeam("line_" + i);
            if (team != null) {
                String entryKey = String.format("§%c§r", 'a' + i);
                state.scoreboard.resetScores(entryKey);
                team.unregister();
            }
        }
    }

    private void removeScoreboard(Player player) {
        if (player == null) return;
        // The state is removed before restoring, so a failure below still leaves the player
        // untracked. TAB is resumed only if we had actually taken over.
        PlayerScoreboardState state = activeScoreboards.remove(player.getUniqueId());
        if (state != null) {
            if (tabIntegrationEnabled && pauseTabScoreboard && tabHook != null && tabHook.isEnabled()) {
                tabHook.resumeScoreboard(player);
            }
            try {
                ScoreboardManager manager = Bukkit.getScoreboardManager();
                if (manager != null) {
                    player.setScoreboard(manager.getMainScoreboard());
                }
            } catch (UnsupportedOperationException | IllegalStateException ignored) {
            }
        }
    }

    private void clearAll() {
        for (UUID uuid : new ArrayList<>(activeScoreboards.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            // A player who cannot be found has no board to restore, so only the entry is dropped.
            if (player == null) {
                activeScoreboards.remove(uuid);
                continue;
            }
            // On Folia the restore must run on the player's own scheduler. If scheduling throws,
            // the entry is dropped without restoring.
            if (!scheduler.isFolia()) {
                removeScoreboard(player);
            } else {
                try {
                    scheduler.runEntity(player, () -> removeScoreboard(player));
                } catch (RuntimeException ignored) {
                    activeScoreboards.remove(uuid);
                }
            }
        }
    }

    /**
     * A player's board together with the sidebar objective shown on it.
     */
    private record PlayerScoreboardState(Scoreboard scoreboard, Objective objective) {
    }
}
