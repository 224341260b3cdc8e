/*
 * Carries a lost capture's KOTH, player id and reason as final fields, in a Bukkit event that
 * listeners cannot cancel. Bukkit finds listeners through the static getHandlerList, which returns
 * the same shared HandlerList that getHandlers returns for every instance.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when the capturing player loses the capture, for example with reason "leave", "death",
 * "disconnect", "teleport" or "stopped".
 */
public final class KothCaptureCancelEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Koth koth;
    private final UUID playerId;
    /**
     * The reason is a free-form string rather than an enum, so listeners have to compare it as
     * text.
     */
    private final String reason;

    public KothCaptureCancelEvent(Koth koth, UUID playerId, String reason) {
        this.koth = koth;
        this.playerId = playerId;
        this.reason = reason;
    }

    public Koth getKoth() {
        return koth;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
