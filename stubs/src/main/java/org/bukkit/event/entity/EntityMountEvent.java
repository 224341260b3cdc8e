// A stand-in of org.bukkit.event.entity.EntityMountEvent so that DorleDex runs here.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * An entity gets on another one (a player mounting a horse); cancelled, it stays off.
 */
public class EntityMountEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity mount;
    private boolean cancelled;

    public EntityMountEvent(Entity entity, Entity mount) {
        super(entity);
        this.mount = mount;
    }

    public Entity getMount() {
        return mount;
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
