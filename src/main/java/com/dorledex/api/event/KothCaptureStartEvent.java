/*
 * Holds the would-be capturer's player id, name and team as final fields, next to a mutable
 * cancelled flag that listeners set through Cancellable. The flag starts false, so the event stays
 * uncancelled unless some listener sets it. All instances share one static HandlerList, which is
 * returned both by getHandlers and by the static getHandlerList that Bukkit looks up.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a new owner is about to start capturing. Cancelling it keeps them from capturing on
 * this tick; the next tick asks again.
 */
public final class KothCaptureStartEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Koth koth;
    private final UUID playerId;
    private final String playerName;
    /**
     * The constructor does not check the team id or name, so they hold whatever the caller passed,
     * including null.
     */
    private final String teamId;
    private final String teamName;
    /**
     * Only setCancelled changes this flag and nothing resets it, so the last listener to call
     * setCancelled decides the outcome.
     */
    private boolean cancelled;

    public KothCaptureStartEvent(Koth koth, UUID playerId, String playerName, String teamId, String teamName) {
        this.koth = koth;
        this.playerId = playerId;
        this.playerName = playerName;
        this.teamId = teamId;
        this.teamName = teamName;
    }

    public Koth getKoth() {
        return koth;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
