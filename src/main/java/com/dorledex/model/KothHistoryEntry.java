package com.dorledex.model;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * One finished KOTH run as stored in the history table. The id is 0 until storage assigns one, and
 * finalProgressSeconds holds points in POINTS mode.
 */
public record KothHistoryEntry(
        long id,
        String kothId,
        String kothName,
        UUID winnerId,
        String winnerName,
        String winnerTeamId,
        String winnerTeamName,
        Instant date,
        long durationSeconds,
        List<UUID> participants,
        int finalProgressSeconds,
        List<String> rewards) {}
