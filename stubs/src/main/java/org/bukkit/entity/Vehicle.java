// A stand-in of org.bukkit.entity.Vehicle so that DorleDex runs here.
package org.bukkit.entity;

/**
 * An entity others can ride.
 */
public interface Vehicle extends Entity {
}
