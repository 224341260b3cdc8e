package com.dorledex.scheduler;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Runs plugin work on the thread that owns it: the global region, the region of a location or the
 * thread of an entity on Folia, the main thread elsewhere. Delays and periods are in ticks, and
 * every method may be called from any thread. Tasks are always queued, never run inline.
 */
public interface PluginScheduler {
    TaskHandle runGlobal(Runnable task);

    TaskHandle runGlobalTimer(Runnable task, long delayTicks, long periodTicks);

    /**
     * A task for an entity that is gone by then is dropped.
     */
    TaskHandle runEntity(Entity entity, Runnable task);

    TaskHandle runEntityLater(Entity entity, Runnable task, long delayTicks);

    /**
     * Returns TaskHandle.NOOP when the task could not be scheduled.
     */
    TaskHandle runAtLocation(Location location, Runnable task);

    TaskHandle runAtLocationLater(Location location, Runnable task, long delayTicks);

    /**
     * Returns TaskHandle.NOOP when the timer could not be scheduled.
     */
    TaskHandle runAtLocationTimer(Location location, Runnable task, long delayTicks, long periodTicks);

    /**
     * True on Folia, where block and entity access must happen on the owning region's thread.
     */
    boolean isFolia();

    /**
     * Cancels everything this scheduler started; later requests are refused.
     */
    void shutdown();
}
