// A stand-in of org.bukkit.entity.Mob so that DorleDex runs here.
package org.bukkit.entity;

/**
 * A living entity that can chase a target.
 */
public interface Mob extends LivingEntity {

    LivingEntity getTarget();

    void setTarget(LivingEntity target);
}
