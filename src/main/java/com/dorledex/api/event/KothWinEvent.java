/*
 * Reports a KOTH's winner as a player id and name plus a team id and name, all final and set by
 * the constructor. The class does not implement Cancellable, so listeners can only observe the
 * win, not undo it. Bukkit reaches listeners through the shared static HandlerList returned by
 * getHandlerList and getHandlers.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired once when a KOTH run is won, before rewards are given. The win is already final.
 */
public final class KothWinEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Koth koth;
    private final UUID winnerId;
    private final String winnerName;
    /**
     * The team fields are stored as passed, with no null check, so they are null whenever the
     * caller passes null.
     */
    private final String teamId;
    private final String teamName;

    public KothWinEvent(Koth koth, UUID winnerId, String winnerName, String teamId, String teamName) {
        this.koth = koth;
        this.winnerId = winnerId;
        this.winnerName = winnerName;
        this.teamId = teamId;
        this.teamName = teamName;
    }

    public Koth getKoth() {
        return koth;
    }

    public UUID getWinnerId() {
        return winnerId;
    }

    public String getWinnerName() {
        return winnerName;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
