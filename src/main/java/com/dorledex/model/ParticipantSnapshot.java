package com.dorledex.model;

import java.time.Instant;
import java.util.UUID;

/**
 * A player standing in a KOTH, with the team resolved when they entered. lastSeen orders the
 * candidates, so the one inside longest captures first.
 */
public record ParticipantSnapshot(UUID playerId, String playerName, String teamId, String teamName, Instant lastSeen) {}
