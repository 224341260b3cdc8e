// A stand-in of org.bukkit.entity.HumanEntity so that DorleDex runs here.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * A living entity with an inventory that can open other inventories.
 */
public interface HumanEntity extends LivingEntity, InventoryHolder {

    String getName();

    @Override
    PlayerInventory getInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    /**
     * Closes the open inventory first.
     */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /**
     * The open inventory, or null when none is open.
     */
    InventoryView getOpenInventory();
}
