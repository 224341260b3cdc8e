// A stand-in of org.bukkit.scheduler.BukkitTask so that DorleDex runs here.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
