// A stand-in of org.bukkit.entity.Item so that DorleDex runs here.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/**
 * An item stack lying in the world.
 */
public interface Item extends Entity {

    ItemStack getItemStack();
}
