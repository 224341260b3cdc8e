// A stand-in of org.bukkit.inventory.Inventory so that DorleDex runs here.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Numbered slots of item stacks.
 */
public interface Inventory {

    int getSize();

    /**
     * Null for an empty slot.
     */
    ItemStack getItem(int slot);

    /**
     * Null or AIR empties the slot.
     */
    void setItem(int slot, ItemStack item);

    /**
     * Stacks onto matching items first, then fills empty slots. Returns what did not fit, by the
     * index of the argument it came from.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    InventoryHolder getHolder();
}
