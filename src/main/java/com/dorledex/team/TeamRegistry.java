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
    private volatile String activeId;

    /**
     * Registering an id again replaces the earlier provider. A provider with the configured id is
     * selected at once, since plugins that depend on DorleDex register theirs after it enabled.
     */
    public void register(TeamProvider provider) {
        String id = provider.id().toLowerCase(Locale.ROOT);
        providers.put(id, provider);
        if (id.equals(activeId)) {
            activeProvider = provider;
        }
    }

    /**
     * Selects the provider by id, ignoring case; "individual" or an id nobody registered selects
     * none. Called again on reload.
     */
    public void activeProvider(String id) {
        activeId = id == null ? null : id.trim().toLowerCase(Locale.ROOT);
        activeProvider = activeId == null ? null : providers.get(activeId);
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
