package com.dorledex.api.event;

import com.dorledex.model.Koth;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired on every capture tick after progress has been stored. Progress is in the KOTH's unit:
 * seconds in TIME mode, points in POINTS mode.
 */
public final class KothCaptureProgressEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Koth koth;
    private final UUID playerId;
    private final int progress;

    public KothCaptureProgressEvent(Koth koth, UUID playerId, int progress) {
        this.koth = koth;
        this.playerId = playerId;
        this.progress = progress;
    }

    public Koth getKoth() {
        return koth;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
