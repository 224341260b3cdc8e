/*
 * Describes one reward group about to be given to one player for a KOTH, along with a cancelled
 * flag that listeners may set. The KOTH, player id and group name are final, and only the flag
 * changes. Each instance names a single group, so cancelling one event leaves the events for other
 * groups untouched.
 */
package com.dorledex.api.event;

import com.dorledex.model.Koth;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a reward group is given to a player. Cancelling it skips that group.
 */
public final class KothRewardEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Koth koth;
    private final UUID playerId;
    private final String rewardGroup;
    /**
     * Starts false, and setCancelled overwrites it, so a later listener can undo an earlier
     * cancellation.
     */
    private boolean cancelled;

    public KothRewardEvent(Koth koth, UUID playerId, String rewardGroup) {
        this.koth = koth;
        this.playerId = playerId;
        this.rewardGroup = rewardGroup;
    }

    public Koth getKoth() {
        return koth;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getRewardGroup() {
        return rewardGroup;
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
