// A stand-in of org.bukkit.event.Cancellable so that DorleDex runs here.
package org.bukkit.event;

/**
 * An event whose action the server skips when a handler cancelled it.
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
