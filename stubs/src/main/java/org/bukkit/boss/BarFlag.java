// A stand-in of org.bukkit.boss.BarFlag so that DorleDex runs here.
package org.bukkit.boss;

/**
 * Extra effects a boss bar may carry.
 */
public enum BarFlag {
    DARKEN_SKY,
    PLAY_BOSS_MUSIC,
    CREATE_FOG
}
