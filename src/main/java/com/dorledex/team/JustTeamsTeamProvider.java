package com.dorledex.team;

import com.dorledex.configuration.ConfigManager;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Teams from the JustTeams plugin, selected with {@code teams.provider: justteams}. JustTeams is
 * reached by reflection when a player is resolved, so this class loads and is registered even
 * when JustTeams is not installed.
 */
public final class JustTeamsTeamProvider implements TeamProvider {
    private final ConfigManager configManager;
    /**
     * Logs a failing JustTeams call once instead of on every capture entry.
     */
    private volatile boolean warned;

    public JustTeamsTeamProvider(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public String id() {
        return "justteams";
    }

    /**
     * Empty when JustTeams is absent or disabled, when the player has no team, or when its API
     * call fails.
     */
    @Override
    public Optional<TeamIdentity> resolve(Player player) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("JustTeams");
        if (plugin == null || !plugin.isEnabled()) return Optional.empty();
        try {
            Object team = plugin.getClass().getMethod("getPlayerTeam", UUID.class)
                    .invoke(plugin, player.getUniqueId());
            if (team == null) return Optional.empty();
            Object id = team.getClass().getMethod("getId").invoke(team);
            Object name = team.getClass().getMethod("getName").invoke(team);
            return Optional.of(new TeamIdentity(String.valueOf(id), String.valueOf(name)));
        } catch (ReflectiveOperationException | LinkageError exception) {
            if (!warned) {
                warned = true;
                configManager.logger().warning("Could not read the JustTeams team of " + player.getName() + ": " + exception);
            }
            return Optional.empty();
        }
    }
}
