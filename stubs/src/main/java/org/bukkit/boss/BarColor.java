// A stand-in of org.bukkit.boss.BarColor so that DorleDex runs here.
package org.bukkit.boss;

/**
 * Boss bar colours.
 */
public enum BarColor {
    PINK,
    BLUE,
    RED,
    GREEN,
    YELLOW,
    PURPLE,
    WHITE
}
