// A stand-in of org.bukkit.boss.BarStyle so that DorleDex runs here.
package org.bukkit.boss;

/**
 * Boss bar shapes: one solid bar or a number of segments.
 */
public enum BarStyle {
    SOLID,
    SEGMENTED_6,
    SEGMENTED_10,
    SEGMENTED_12,
    SEGMENTED_20
}
