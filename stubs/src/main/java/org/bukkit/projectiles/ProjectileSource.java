// A stand-in of org.bukkit.projectiles.ProjectileSource so that DorleDex runs here.
package org.bukkit.projectiles;

/**
 * What can shoot a projectile.
 */
public interface ProjectileSource {
}
