// A stand-in of org.bukkit.inventory.InventoryView so that DorleDex runs here.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * An open inventory window: the opened inventory on top, the player's own below. Raw slots count
 * through both, the top first.
 */
public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    /**
     * The inventory a raw slot belongs to, or null outside the window.
     */
    Inventory getInventory(int rawSlot);

    /**
     * The slot number inside the inventory that the raw slot belongs to.
     */
    int convertSlot(int rawSlot);

    /**
     * The item held on the mouse cursor; AIR when none.
     */
    ItemStack getCursor();

    void setCursor(ItemStack item);
}
