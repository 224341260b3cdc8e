// A stand-in of org.bukkit.inventory.EquipmentSlot so that DorleDex runs here.
package org.bukkit.inventory;

/**
 * Where an entity wears or holds an item.
 */
public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
