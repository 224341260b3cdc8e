// A stand-in of org.bukkit.inventory.ItemFlag so that DorleDex runs here.
package org.bukkit.inventory;

/**
 * Tooltip lines an item can hide.
 */
public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES,
    HIDE_UNBREAKABLE,
    HIDE_DESTROYS,
    HIDE_PLACED_ON,
    HIDE_ADDITIONAL_TOOLTIP,
    HIDE_DYE,
    HIDE_ARMOR_TRIM,
    HIDE_STORED_ENCHANTS
}
