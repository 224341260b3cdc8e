// A stand-in of org.bukkit.inventory.InventoryHolder so that DorleDex runs here.
package org.bukkit.inventory;

/**
 * The owner of an inventory; menus recognise their own inventories by it.
 */
public interface InventoryHolder {

    Inventory getInventory();
}
