// A stand-in of org.bukkit.event.inventory.ClickType so that DorleDex runs here.
package org.bukkit.event.inventory;

/**
 * How a player clicked a slot.
 */
public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT;

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }
}
