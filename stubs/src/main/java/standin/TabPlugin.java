// A stand-in of the TAB plugin so that DorleDex runs here.
package standin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.neznamy.tab.api.TabAPI;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Holds TAB's API; its scoreboard only records for whom another plugin paused it. */
public final class TabPlugin extends JavaPlugin {
    private final TabAPI api = new TabAPI();

    public TabAPI api() {
        return api;
    }

    /** One of TAB's online players. */
    public record TabPlayer(Player player) {
    }

    /** TAB's scoreboard per player: paused while another plugin shows its own sidebar. */
    public static final class ScoreboardManager {
        private final Set<UUID> paused = ConcurrentHashMap.newKeySet();

        public void pauseScoreboard(TabPlayer player) {
            if (paused.add(player.player().getUniqueId())) {
                Output.line(player.player().getName() + " tab: scoreboard paused");
            }
        }

        public void resumeScoreboard(TabPlayer player) {
            if (paused.remove(player.player().getUniqueId())) {
                Output.line(player.player().getName() + " tab: scoreboard resumed");
            }
        }

        public boolean paused(UUID player) {
            return paused.contains(player);
        }
    }
}
