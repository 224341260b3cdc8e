// A stand-in of org.bukkit.event.entity.EntityDeathEvent so that DorleDex runs here.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;

/**
 * A living entity died. Player deaths come as the subclass PlayerDeathEvent through this same
 * handler list.
 */
public class EntityDeathEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public EntityDeathEvent(LivingEntity entity) {
        super(entity);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
