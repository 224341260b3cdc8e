package com.dorledex.api.event;

import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a KOTH run has ended. The status tells how: FINISHED, STOPPED, or INACTIVE when
 * every run is cancelled, as on reload.
 */
public final class KothStopEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Koth koth;
    private final KothStatus status;

    public KothStopEvent(Koth koth, KothStatus status) {
        this.koth = koth;
        this.status = status;
    }

    public Koth getKoth() {
        return koth;
    }

    public KothStatus getStatus() {
        return status;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
