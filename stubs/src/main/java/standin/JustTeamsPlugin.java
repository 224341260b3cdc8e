// A stand-in of the JustTeams plugin so that DorleDex runs here.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Teams in memory; "team <player> <team>" puts a player in a team, creating the team on first use. */
public final class JustTeamsPlugin extends JavaPlugin {
    private final Map<String, Team> teams = new ConcurrentHashMap<>();
    private final Map<UUID, Team> members = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    /** One team; the id is given in order of creation. */
    public record Team(int id, String name) {
        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    @Override
    public void onEnable() {
        registerCommand("team", "Puts a player in a team", List.of(), (source, args) -> {
            CommandSender sender = source.getSender();
            if (args.length != 2) {
                sender.sendMessage("Usage: team <player> <team>");
                return;
            }
            Player player = OptionalPlugins.player(sender, args[0]);
            if (player != null) {
                Team team = teams.computeIfAbsent(args[1].toLowerCase(Locale.ROOT),
                        key -> new Team(lastId.incrementAndGet(), args[1]));
                members.put(player.getUniqueId(), team);
                sender.sendMessage(player.getName() + " is now in team " + team.name());
            }
        });
    }

    /** The player's team, or null when the player is in none. */
    public Team getPlayerTeam(UUID player) {
        return members.get(player);
    }
}
