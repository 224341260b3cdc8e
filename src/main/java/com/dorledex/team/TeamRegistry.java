package com.dorledex.team;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Holds the team providers and resolves players through the one selected in config. The built-in
 * "individual" mode, an unknown provider id and a player without a team all make every player
 * their own team. Resolving runs on region and entity threads, so the state is thread-safe.
 */
public final class TeamRegistry {
    private final Map<String, TeamProvider> providers = new ConcurrentHashMap<>();
    private volatile TeamProvider activeProvider;

    /**
     * Registering an id again replaces the earlier provider.
     */
    public void register(TeamProvider provider) {
        providers.put(provider.id().toLowerCase(Locale.ROOT), provider);
    }

    /**
     * Selects the provider by id, ignoring case; "individual" or an id nobody registered selects
     * none. Called again on reload.
     */
    public void activeProvider(String id) {
        activeProvider = id == null ? null : providers.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Never null. Without a team the identity is the player's own id and name, so two solo
     * players count as different teams and contest each other.
     */
    public TeamIdentity resolve(Player player) {
        TeamProvider provider = activeProvider;
        if (provider != null) {
            TeamIdentity team = provider.resolve(player).orElse(null);
            if (team != null) {
                return team;
            }
        }
        return new TeamIdentity(player.getUniqueId().toString(), player.getName());
    }
}
