// A stand-in of org.bukkit.entity.Projectile so that DorleDex runs here.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/**
 * Something shot or thrown.
 */
public interface Projectile extends Entity {

    ProjectileSource getShooter();
}
