package com.dorledex.api.event;

import com.dorledex.model.Koth;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired on every tick in which more than one team stands in the KOTH. Cancelling it leaves status
 * and progress untouched for that tick.
 */
public final class KothContestedEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Koth koth;
    private boolean cancelled;

    public KothContestedEvent(Koth koth) {
        this.koth = koth;
    }

    public Koth getKoth() {
        return koth;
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
