// A stand-in of org.bukkit.entity.LivingEntity so that DorleDex runs here.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

/**
 * An entity with health and potion effects.
 */
public interface LivingEntity extends Entity, ProjectileSource {

    double getHealth();

    /**
     * Zero or less kills it.
     */
    void setHealth(double health);

    /**
     * The player who dealt the killing blow, or null.
     */
    Player getKiller();

    boolean addPotionEffect(PotionEffect effect);

    Collection<PotionEffect> getActivePotionEffects();

    boolean isInvisible();

    void setInvisible(boolean invisible);

    boolean isGliding();

    void setGliding(boolean gliding);
}
