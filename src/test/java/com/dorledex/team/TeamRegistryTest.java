/*
 * TeamRegistry keeps team providers by id and resolves a player through the active one. With no
 * active provider, an id nobody registered, or a provider returning no team, the player gets a
 * solo identity. That identity carries their UUID string and their name. Ids match ignoring case
 * and surrounding spaces.
 */
package com.dorledex.team;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInWorld;

class TeamRegistryTest {
    /**
     * JUnit's default lifecycle creates a new test instance per method, so each test starts with
     * an empty registry.
     */
    private final TeamRegistry registry = new TeamRegistry();
    private final Player alex = new StandInPlayer("Alex", UUID.randomUUID(), new Location(new StandInWorld("world"), 0, 64, 0));
    private final TeamIdentity alone = new TeamIdentity(alex.getUniqueId().toString(), "Alex");

    /**
     * A null team becomes an empty Optional, the provider's "no team" answer.
     */
    private static TeamProvider provider(String id, TeamIdentity team) {
        return new TeamProvider() {
            public String id() {
                return id;
            }

            public Optional<TeamIdentity> resolve(Player player) {
                return Optional.ofNullable(team);
            }
        };
    }

    @Test
    void withoutAnActiveProviderEveryPlayerIsTheirOwnTeam() {
        // Registering alone does not activate a provider.
        registry.register(provider("JustTeams", new TeamIdentity("red", "Red")));
        assertEquals(alone, registry.resolve(alex));
        // No provider has this id, so resolution still falls back to the solo identity.
        registry.activeProvider("individual");
        assertEquals(alone, registry.resolve(alex));
    }

    @Test
    void theActiveProviderIsChosenIgnoringCaseAndSpaces() {
        registry.register(provider("JustTeams", new TeamIdentity("red", "Red")));
        registry.activeProvider(" justteams ");
        assertEquals(new TeamIdentity("red", "Red"), registry.resolve(alex));
    }

    @Test
    void aPlayerWithoutATeamCapturesAlone() {
        registry.register(provider("teams", null));
        registry.activeProvider("teams");
        assertEquals(alone, registry.resolve(alex));
    }

    @Test
    void registeringAnIdAgainReplacesTheProvider() {
        registry.register(provider("teams", new TeamIdentity("red", "Red")));
        // "TEAMS" matches "teams" ignoring case, so the blue provider replaces the red one.
        registry.register(provider("TEAMS", new TeamIdentity("blue", "Blue")));
        registry.activeProvider("teams");
        assertEquals(new TeamIdentity("blue", "Blue"), registry.resolve(alex));
    }
}
