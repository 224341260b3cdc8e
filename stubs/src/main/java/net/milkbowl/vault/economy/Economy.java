// A stand-in of net.milkbowl.vault.economy.Economy so that DorleDex runs here.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** The economy that Vault offers in the ServicesManager for other plugins to pay players. */
public interface Economy {
    /** Adds the amount to the player's balance and returns the new balance (no caller reads it). */
    double depositPlayer(OfflinePlayer player, double amount);
}
