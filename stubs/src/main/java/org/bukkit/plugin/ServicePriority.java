// A stand-in of org.bukkit.plugin.ServicePriority so that DorleDex runs here.
package org.bukkit.plugin;

/** Lowest to highest; the highest registered provider wins. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
