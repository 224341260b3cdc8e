// A stand-in of org.bukkit.event.entity.EntityDamageByEntityEvent so that DorleDex runs here.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Damage dealt by another entity, such as a player's hit or an arrow. It has no handler list of
 * its own, so handlers of EntityDamageEvent see it too.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, double damage) {
        super(damagee, damage);
        this.damager = damager;
    }

    /** The direct damager: for a shot arrow this is the arrow, not the shooter. */
    public Entity getDamager() {
        return damager;
    }
}
