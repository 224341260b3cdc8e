// A stand-in of org.bukkit.inventory.PlayerInventory so that DorleDex runs here.
package org.bukkit.inventory;

/**
 * A player's inventory: 36 storage slots (0-8 the hotbar), then boots, leggings, chestplate,
 * helmet (36-39) and the off hand (40).
 */
public interface PlayerInventory extends Inventory {

    /**
     * AIR when the hand is empty.
     */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getLeggings();

    void setLeggings(ItemStack item);

    ItemStack getBoots();

    void setBoots(ItemStack item);
}
