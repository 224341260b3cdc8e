// A stand-in of the PlaceholderAPI plugin so that DorleDex runs here.
package standin;

import java.util.Arrays;
import java.util.List;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Lets expansions register while it is enabled; "papi parse <player> <text>" shows a text with its placeholders set. */
public final class PlaceholderApiPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        registerCommand("papi", "Parses placeholders for a player", List.of("placeholderapi"), (source, args) -> {
            CommandSender sender = source.getSender();
            if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                sender.sendMessage("Usage: papi parse <player> <text>");
                return;
            }
            Player player = OptionalPlugins.player(sender, args[1]);
            if (player != null) {
                sender.sendMessage(PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
            }
        });
    }

    /** The expansions go with the plugin. */
    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}
