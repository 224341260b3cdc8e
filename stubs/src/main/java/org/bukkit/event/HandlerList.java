// A stand-in of org.bukkit.event.HandlerList so that DorleDex runs here.
package org.bukkit.event;

/**
 * Marks the event class that owns a list of handlers; the plugin manager keeps the handlers
 * themselves, keyed by the class that declares getHandlerList.
 */
public class HandlerList {
}
