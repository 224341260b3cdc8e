// Part of the host stand-in so that DorleDex runs here: a scoreboard with its sidebar.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Objectives, scores and teams. The players using it see the sidebar change: the title as
 * "sidebar: title <text>", each line as "sidebar: <score> <text>" where the text is the team
 * prefix and the entry, a line that goes as "sidebar: <score> -", a sidebar that goes as "sidebar: none".
 */
public final class StandInScoreboard implements Scoreboard {
    private final Map<String, StandInObjective> objectives = new LinkedHashMap<>();
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();
    private final Set<StandInPlayer> viewers = ConcurrentHashMap.newKeySet();
    /** What the viewers currently see, by entry: "<score> <text>". */
    private Map<String, String> shownLines = new LinkedHashMap<>();
    private String shownTitle;

    @Override
    public synchronized Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective named " + name + " already exists");
        }
        // The criteria argument is dropped, so the objective keeps nothing of it, unlike Bukkit.
        StandInObjective objective = new StandInObjective(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team named " + name + " already exists");
        }
        StandInTeam team = new StandInTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public synchronized void resetScores(String entry) {
        for (StandInObjective objective : objectives.values()) {
            objective.scores.remove(entry);
        }
        refresh();
    }

    /**
     * With announce, the player sees the whole sidebar (or "none").
     */
    void addViewer(StandInPlayer player, boolean announce) {
        viewers.add(player);
        if (!announce) {
            return;
        }
        List<String> lines = sidebar();
        if (lines.isEmpty()) {
            lines.add("none");
        }
        for (String line : lines) {
            player.show("sidebar", line);
        }
    }

    void removeViewer(StandInPlayer player) {
        viewers.remove(player);
    }

    /**
     * The sidebar as its viewers see it: "title <text>", then "<score> <text>" from the top; empty
     * when nothing is in the sidebar slot.
     */
    public synchronized List<String> sidebar() {
        List<String> lines = new ArrayList<>();
        if (shownTitle != null) {
            lines.add("title " + shownTitle);
            lines.addAll(shownLines.values());
        }
        return lines;
    }

    /**
     * Works out the sidebar again and shows the viewers what changed.
     */
    private synchronized void refresh() {
        StandInObjective sidebar = objectives.values().stream()
                .filter(objective -> objective.slot == DisplaySlot.SIDEBAR).findFirst().orElse(null);
        List<String> changes = new ArrayList<>();
        String title = sidebar == null ? null : Output.plain(sidebar.displayName);
        Map<String, String> lines = new LinkedHashMap<>();
        if (sidebar != null) {
            // Every score becomes a sidebar line here, unlike the vanilla client, which shows at
            // most 15 of them.
            sidebar.scores.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                    .forEach(score -> lines.put(score.getKey(), score.getValue() + " " + lineText(score.getKey())));
        }
        if (title == null && shownTitle != null) {
            changes.add("none");
        } else if (title != null && !title.equals(shownTitle)) {
            changes.add("title " + title);
        }
        for (Map.Entry<String, String> line : lines.entrySet()) {
            if (!line.getValue().equals(shownLines.get(line.getKey()))) {
                changes.add(line.getValue());
            }
        }
        for (Map.Entry<String, String> gone : shownLines.entrySet()) {
            if (!lines.containsKey(gone.getKey()) && title != null) {
                changes.add(gone.getValue().substring(0, gone.getValue().indexOf(' ')) + " -");
            }
        }
        shownTitle = title;
        shownLines = lines;
        for (StandInPlayer viewer : viewers) {
            for (String change : changes) {
                viewer.show("sidebar", change);
            }
        }
    }

    private String lineText(String entry) {
        for (StandInTeam team : teams.values()) {
            if (team.entries.contains(entry)) {
                return Output.plain(team.prefix + entry);
            }
        }
        return Output.plain(entry);
    }

    /**
     * A named set of scores.
     */
    final class StandInObjective implements Objective {
        private final String name;
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private String displayName;
        private DisplaySlot slot;

        StandInObjective(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public void setDisplayName(String displayName) {
            synchronized (StandInScoreboard.this) {
                this.displayName = displayName;
                refresh();
            }
        }

        /**
         * Takes the slot from any other objective of this scoreboard.
         */
        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            synchronized (StandInScoreboard.this) {
                for (StandInObjective other : objectives.values()) {
                    if (other.slot == slot) {
                        other.slot = null;
                    }
                }
                this.slot = slot;
                refresh();
            }
        }

        @Override
        public Score getScore(String entry) {
            return new StandInScore(this, entry);
        }
    }

    /**
     * One entry of one objective; unset until given a score.
     */
    final class StandInScore implements Score {
        private final StandInObjective objective;
        private final String entry;

        StandInScore(StandInObjective objective, String entry) {
            this.objective = objective;
            this.entry = entry;
        }

        @Override
        public int getScore() {
            synchronized (StandInScoreboard.this) {
                return objective.scores.getOrDefault(entry, 0);
            }
        }

        @Override
        public void setScore(int score) {
            synchronized (StandInScoreboard.this) {
                objective.scores.put(entry, score);
                refresh();
            }
        }
    }

    /**
     * Entries that share a prefix.
     */
    final class StandInTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private String prefix = "";

        StandInTeam(String name) {
            this.name = name;
        }

        @Override
        public String getPrefix() {
            synchronized (StandInScoreboard.this) {
                return prefix;
            }
        }

        @Override
        public void setPrefix(String prefix) {
            synchronized (StandInScoreboard.this) {
                // A null prefix becomes empty here, whereas Bukkit rejects null with
                // IllegalArgumentException.
                this.prefix = Objects.requireNonNullElse(prefix, "");
                refresh();
            }
        }

        /**
         * An entry belongs to one team at a time.
         */
        @Override
        public void addEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                for (StandInTeam team : teams.values()) {
                    team.entries.remove(entry);
                }
                entries.add(entry);
                refresh();
            }
        }

        @Override
        public void unregister() {
            synchronized (StandInScoreboard.this) {
                // Unregistering a team a second time does nothing here, whereas Bukkit throws
                // IllegalStateException for an unregistered team.
                if (teams.remove(name, this)) {
                    refresh();
                }
            }
        }
    }
}
