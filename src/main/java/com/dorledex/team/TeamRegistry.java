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
    /**
     * The configured id, looked up at each resolve, so a provider that a plugin depending on
     * DorleDex registers after it enabled is used at once.
     */
    private volatile String activeId;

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
        activeId = id == null ? null : id.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Never null. Without a team the identity is the player's own id and name, so two solo
     * players count as different teams and contest each other.
     */
    public TeamIdentity resolve(Player player) {
        String id = activeId;
        TeamProvider provider = id == null ? null : providers.get(id);
        if (provider != null) {
            TeamIdentity team = provider.resolve(player).orElse(null);
            if (team != null) {
                return team;
            }
        }
        return new TeamIdentity(player.getUniqueId().toString(), player.getName());
    }
}
