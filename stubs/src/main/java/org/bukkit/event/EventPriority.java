// A stand-in of org.bukkit.event.EventPriority so that DorleDex runs here.
package org.bukkit.event;

/**
 * Handlers run in this order, LOWEST first; MONITOR sees the outcome and should not change it.
 */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
