// A stand-in of the Vault plugin (with an economy in memory) so that DorleDex runs here.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers an Economy whose balances live in memory; "balance <player>" shows one. */
public final class VaultPlugin extends JavaPlugin {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    /**
     * Vault itself implements no economy; this stub registers one whose only operation adds each
     * amount to a balance kept in memory and starting at zero.
     */
    private final Economy economy = (player, amount) -> balances.merge(player.getUniqueId(), amount, Double::sum);

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        registerCommand("balance", "Shows a player's balance", List.of("bal"), (source, args) -> {
            CommandSender sender = source.getSender();
            if (args.length != 1) {
                sender.sendMessage("Usage: balance <player>");
                return;
            }
            Player player = OptionalPlugins.player(sender, args[0]);
            if (player != null) {
                sender.sendMessage(player.getName() + " has "
                        + String.format(Locale.ROOT, "%.2f", balance(player.getUniqueId())));
            }
        });
    }

    public double balance(UUID player) {
        return balances.getOrDefault(player, 0D);
    }
}
