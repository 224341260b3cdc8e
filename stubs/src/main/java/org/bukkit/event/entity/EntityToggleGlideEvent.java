// A stand-in of org.bukkit.event.entity.EntityToggleGlideEvent so that DorleDex runs here.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * An entity starts or stops gliding with an elytra; cancelled, its gliding state stays.
 */
public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final boolean gliding;
    private boolean cancelled;

    public EntityToggleGlideEvent(LivingEntity who, boolean isGliding) {
        super(who);
        this.gliding = isGliding;
    }

    /** The state the entity would change to. */
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
