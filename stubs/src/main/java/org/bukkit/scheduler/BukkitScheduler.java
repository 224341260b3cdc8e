// A stand-in of org.bukkit.scheduler.BukkitScheduler so that DorleDex runs here.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Tasks on the main thread counted in ticks (20 a second), and tasks off it. */
public interface BukkitScheduler {
    /** Runs on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    void cancelTasks(Plugin plugin);
}
