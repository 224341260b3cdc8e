// A stand-in of org.bukkit.Chunk so that DorleDex runs here.
package org.bukkit;

import org.bukkit.entity.Entity;

/**
 * A 16x16 column of a world, as chunk load events hand it out.
 */
public interface Chunk {

    World getWorld();

    int getX();

    int getZ();

    Entity[] getEntities();
}
