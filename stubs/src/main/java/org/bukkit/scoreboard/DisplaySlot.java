// A stand-in of org.bukkit.scoreboard.DisplaySlot so that DorleDex runs here.
package org.bukkit.scoreboard;

/**
 * Where an objective is shown.
 */
public enum DisplaySlot {
    SIDEBAR,
    PLAYER_LIST,
    BELOW_NAME
}
