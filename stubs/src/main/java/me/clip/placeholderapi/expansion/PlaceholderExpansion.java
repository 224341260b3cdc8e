// A stand-in of me.clip.placeholderapi.expansion.PlaceholderExpansion so that DorleDex runs here.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Answers %identifier_params% placeholders once registered with PlaceholderAPI. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** true keeps the expansion when PlaceholderAPI reloads its expansions. */
    public boolean persist() {
        return false;
    }

    /** The value for params, or null when this expansion does not know it. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers only while the PlaceholderAPI plugin is enabled. */
    public boolean register() {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return false;
        }
        return PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }

    public boolean isRegistered() {
        return PlaceholderAPI.isRegistered(this);
    }
}
