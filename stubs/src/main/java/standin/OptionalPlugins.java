// A stand-in of the optional plugins' installation (what --with names) so that DorleDex runs here.
package standin;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import io.lumine.mythic.bukkit.MythicBukkit;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Installs the stand-ins of the optional plugins DorleDex reaches, each under its real plugin
 * name and only when the run names it, so that a run without them shows DorleDex on its own.
 * They must be loaded before DorleDex, which looks for them while it enables.
 */
public final class OptionalPlugins {
    private static final String VERSION = "1.0-stand-in";
    /** By real plugin name. MiniPlaceholders needs no class of its own: only its API is called. */
    private static final Map<String, Supplier<JavaPlugin>> STAND_INS = Map.of(
            "PlaceholderAPI", PlaceholderApiPlugin::new,
            "Vault", VaultPlugin::new,
            "TAB", TabPlugin::new,
            "MiniPlaceholders", () -> new JavaPlugin() {},
            "MythicMobs", MythicBukkit::new,
            "AxoMobs", AxoMobsPlugin::new,
            "JustTeams", JustTeamsPlugin::new,
            "AxoHologram", AxoHologramPlugin::new);

    private OptionalPlugins() {}

    /** Creates and enables the named stand-ins in the given order; names ignore case, blanks are skipped. */
    public static void load(StandInServer server, Collection<String> names) {
        Map<String, String> byLowerName = new TreeMap<>();
        STAND_INS.keySet().forEach(name -> byLowerName.put(name.toLowerCase(Locale.ROOT), name));
        for (String wanted : names) {
            if (wanted.isBlank()) {
                continue;
            }
            String name = byLowerName.get(wanted.trim().toLowerCase(Locale.ROOT));
            if (name == null) {
                throw new IllegalArgumentException("No stand-in of " + wanted.trim() + "; there are "
                        + String.join(", ", byLowerName.values()));
            }
            server.addPlugin(name, VERSION, STAND_INS.get(name));
        }
    }

    /** The online player of that name for a stand-in's console command; tells the sender when there is none. */
    static Player player(CommandSender sender, String name) {
        Player player = ((StandInServer) Bukkit.getServer()).player(name);
        if (player == null) {
            sender.sendMessage("No player named " + name + " is online");
        }
        return player;
    }
}
