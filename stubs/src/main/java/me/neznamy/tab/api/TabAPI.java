// A stand-in of me.neznamy.tab.api.TabAPI so that DorleDex runs here.
package me.neznamy.tab.api;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import standin.TabPlugin;

/** TAB's entry point: its online players and its scoreboard. */
public final class TabAPI {
    private final TabPlugin.ScoreboardManager scoreboardManager = new TabPlugin.ScoreboardManager();

    /** The API of the enabled TAB plugin, or null while there is none. */
    public static TabAPI getInstance() {
        return Bukkit.getPluginManager().getPlugin("TAB") instanceof TabPlugin tab && tab.isEnabled() ? tab.api() : null;
    }

    public TabPlugin.ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    /** Null for a player who is not online. */
    public TabPlugin.TabPlayer getPlayer(UUID id) {
        Player player = Bukkit.getPlayer(id);
        return player == null ? null : new TabPlugin.TabPlayer(player);
    }
}
