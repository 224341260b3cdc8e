// A stand-in of org.bukkit.event.block.Action so that DorleDex runs here.
package org.bukkit.event.block;

/**
 * Which hand button a player pressed, and whether at a block or at the air.
 */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    RIGHT_CLICK_AIR
}
