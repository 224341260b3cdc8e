// A stand-in of org.bukkit.event.Listener so that DorleDex runs here.
package org.bukkit.event;

/**
 * Marks a class whose @EventHandler methods are registered with the plugin manager.
 */
public interface Listener {
}
