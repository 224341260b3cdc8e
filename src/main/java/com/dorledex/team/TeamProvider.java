package com.dorledex.team;

import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * A source of teams, such as a teams plugin. The registry asks only the provider chosen in
 * {@code teams.provider}.
 */
public interface TeamProvider {
    /**
     * The name used in {@code teams.provider}, matched ignoring case.
     */
    String id();

    /**
     * Empty when the player has no team or the source is not available; the player then captures
     * alone.
     */
    Optional<TeamIdentity> resolve(Player player);
}
