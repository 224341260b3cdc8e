// A stand-in of org.bukkit.GameMode so that DorleDex runs here.
package org.bukkit;

/**
 * The game modes a player can be in.
 */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
