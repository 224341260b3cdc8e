/*
 * Sends each scheduling request to Folia's global, region or entity scheduler when Folia's region
 * classes are present, and to the Bukkit scheduler otherwise. Every request passes through
 * schedule, which refuses after shutdown and turns any exception from the scheduling call into
 * TaskHandle.NOOP. Repeating requests also go through timer, which keeps their handles in timers
 * so shutdown can cancel them. Every task body is wrapped by guard, so it does nothing once the
 * shared shutdown flag is set, and Folia tasks are adapted to the Consumer its API expects.
 * shutdown sets the flag first, then cancels the tracked timers and the plugin's remaining tasks.
 */
package com.dorledex.scheduler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Uses Folia's global, region and entity schedulers when the server is Folia, and the Bukkit
 * scheduler otherwise. The Folia API is reached by reflection, so this class also loads on servers
 * without it.
 */
public final class ReflectivePluginScheduler implements PluginScheduler {
    private final Plugin plugin;
    private final FoliaApi folia;
    /**
     * Repeating tasks still running, cancelled by shutdown. One-shot tasks are not kept; the
     * shutdown flag turns any that are still queued into no-ops.
     */
    private final Set<TaskHandle> timers = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because shutdown may run on one thread while tasks check the flag on region or main
     * threads.
     */
    private volatile boolean shutdown;

    public ReflectivePluginScheduler(Plugin plugin) {
        this.plugin = plugin;
        // When the class is present, FoliaApi throws IllegalStateException if a lookup fails, so
        // construction fails instead of quietly falling back to the Bukkit scheduler.
        this.folia = isClassPresent("io.papermc.paper.threadedregions.RegionizedServer") ? new FoliaApi() : null;
    }

    @Override
    public TaskHandle runGlobal(Runnable task) {
        return schedule(() -> folia == null
                ? bukkit(Bukkit.getScheduler().runTask(plugin, guard(task)))
                : folia.handle(folia.globalRun.invoke(folia.global, plugin, consumer(task))));
    }

    @Override
    public TaskHandle runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        // Any exception the scheduler throws for the given delay or period ends up as NOOP in
        // schedule, so a bad argument gives an untracked no-op handle.
        return timer(() -> folia == null
                ? bukkit(Bukkit.getScheduler().runTaskTimer(plugin, guard(task), delayTicks, periodTicks))
                : folia.handle(folia.globalTimer.invoke(folia.global, plugin, consumer(task), delayTicks, periodTicks)));
    }

    @Override
    public TaskHandle runEntity(Entity entity, Runnable task) {
        // On Folia a retired entity yields no task, and the work is dropped.
        return schedule(() -> folia == null
                ? bukkit(Bukkit.getScheduler().runTask(plugin, guard(task)))
                : folia.handle(folia.entityRun.invoke(folia.entityGetScheduler.invoke(entity), plugin, consumer(task), null)));
    }

    /**
     * On Bukkit the entity is not consulted, so the task runs even if the entity is gone by then.
     */
    @Override
    public TaskHandle runEntityLater(Entity entity, Runnable task, long delayTicks) {
        return schedule(() -> folia == null
                ? bukkit(Bukkit.getScheduler().runTaskLater(plugin, guard(task), delayTicks))
                : folia.handle(folia.entityRunDelayed.invoke(folia.entityGetScheduler.invoke(entity), plugin, consumer(task), null, delayTicks)));
    }

    /**
     * Without a location, Folia runs the task on the global region.
     */
    @Override
    public TaskHandle runAtLocation(Location location, Runnable task) {
        // On Bukkit the location is ignored, because every task runs on the main thread anyway.
        if (folia != null && location == null) {
            return runGlobal(task);
        }
        return schedule(() -> folia == null
                ? bukkit(Bukkit.getScheduler().runTask(plugin, guard(task)))
                : folia.handle(folia.regionRun.invoke(folia.region, plugin, location, consumer(task))));
    }

    @Override
    public TaskHandle runAtLocationLater(Location location, Runnable task, long delayTicks) {
        return schedule(() -> {
            if (folia == null) {
                return bukkit(Bukkit.getScheduler().runTaskLater(plugin, guard(task), delayTicks));
            }
            // The null location is handled inside the request here, which sends it to the global
            // delayed scheduler without a second call to schedule.
            return location == null
                    ? folia.handle(folia.globalRunDelayed.invoke(folia.global, plugin, consumer(task), delayTicks))
                    : folia.handle(folia.regionRunDelayed.invoke(folia.region, plugin, location, consumer(task), delayTicks));
        });
    }

    @Override
    public TaskHandle runAtLocationTimer(Location location, Runnable task, long delayTicks, long periodTicks) {
        // runGlobalTimer goes through timer itself, so the handle is tracked once.
        if (folia != null && location == null) {
            return runGlobalTimer(task, delayTicks, periodTicks);
        }
        return timer(() -> folia == null
                ? bukkit(Bukkit.getScheduler().runTaskTimer(plugin, guard(task), delayTicks, periodTicks))
                : folia.handle(folia.regionTimer.invoke(folia.region, plugin, location, consumer(task), delayTicks, periodTicks)));
    }

    @Override
    public boolean isFolia() {
        return folia != null;
    }

    @Override
    public void shutdown() {
        // The flag is set before anything is cancelled, so a task that starts during the
        // cancelling already does nothing.
        shutdown = true;
        // Copied first because each tracked handle removes itself from timers while cancelling.
        for (TaskHandle timer : List.copyOf(timers)) {
            timer.cancel();
        }
        timers.clear();
        // On Bukkit cancelTasks also drops queued one-shot tasks for the plugin.
        if (folia == null) {
            Bukkit.getScheduler().cancelTasks(plugin);
            return;
        }
        // Only the global scheduler is cleared here; queued region and entity tasks rely on the
        // guard's flag check.
        try {
            folia.globalCancelTasks.invoke(folia.global, plugin);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Queued global tasks are no-ops after the flag above anyway.
        }
    }

    /**
     * A refused request, including any after shutdown, gives NOOP instead of an exception.
     */
    private TaskHandle schedule(Request request) {
        if (shutdown) {
            return TaskHandle.NOOP;
        }
        // Method.invoke wraps an exception thrown inside Folia in InvocationTargetException, a
        // ReflectiveOperationException, so a refusal by the scheduler itself is caught as well.
        try {
            return request.schedule();
        } catch (ReflectiveOperationException | RuntimeException refused) {
            return TaskHandle.NOOP;
        }
    }

    private TaskHandle timer(Request request) {
        TaskHandle task = schedule(request);
        // Compared by identity with NOOP, so a refused timer is never tracked.
        if (task == TaskHandle.NOOP) {
            return task;
        }
        // The wrapper, not the inner handle, is stored, so cancel removes exactly this entry. A
        // second cancel removes nothing and cancels the inner task again, which TaskHandle allows.
        TaskHandle tracked = new TaskHandle() {
            @Override
            public void cancel() {
                timers.remove(this);
                task.cancel();
            }
        };
        timers.add(tracked);
        return tracked;
    }

    /**
     * The flag is read when the task runs, not when it is queued, so work queued before shutdown
     * but run after it is skipped.
     */
    private Runnable guard(Runnable task) {
        return () -> {
            if (!shutdown) {
                task.run();
            }
        };
    }

    /**
     * The argument Folia passes to the consumer is ignored; cancelling goes through the returned
     * handle instead.
     */
    private Consumer<Object> consumer(Runnable task) {
        Runnable guarded = guard(task);
        return ignored -> guarded.run();
    }

    private static TaskHandle bukkit(BukkitTask task) {
        return task::cancel;
    }

    /**
     * A LinkageError also counts as absent, so a class that is found but fails to load keeps the
     * Bukkit path.
     */
    private static boolean isClassPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * A dedicated interface because the scheduling lambdas call Method.invoke, whose checked
     * exceptions a Supplier could not throw.
     */
    @FunctionalInterface
    private interface Request {
        TaskHandle schedule() throws ReflectiveOperationException;
    }

    /**
     * The Folia scheduler methods, looked up once on their API interfaces so the calls do not
     * depend on the server's implementation classes.
     */
    private static final class FoliaApi {
        private final Object global;
        private final Object region;
        private final Method globalRun;
        private final Method globalRunDelayed;
        private final Method globalTimer;
        private final Method globalCancelTasks;
        private final Method regionRun;
        private final Method regionRunDelayed;
        private final Method regionTimer;
        private final Method entityGetScheduler;
        private final Method entityRun;
        private final Method entityRunDelayed;
        private final Method taskCancel;

        private FoliaApi() {
            try {
                String prefix = "io.papermc.paper.threadedregions.scheduler.";
                // The methods are taken from these API types, so the later invoke calls work on
                // whatever implementation the server returns.
                Class<?> globalType = Class.forName(prefix + "GlobalRegionScheduler");
                Class<?> regionType = Class.forName(prefix + "RegionScheduler");
                Class<?> entityType = Class.forName(prefix + "EntityScheduler");
                Class<?> taskType = Class.forName(prefix + "ScheduledTask");
                // Static getters, so the receiver is null.
                global = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                region = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
                globalRun = globalType.getMethod("run", Plugin.class, Consumer.class);
                globalRunDelayed = globalType.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
                globalTimer = globalType.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
                globalCancelTasks = globalType.getMethod("cancelTasks", Plugin.class);
                regionRun = regionType.getMethod("run", Plugin.class, Location.class, Consumer.class);
                regionRunDelayed = regionType.getMethod("runDelayed", Plugin.class, Location.class, Consumer.class, long.class);
                regionTimer = regionType.getMethod("runAtFixedRate", Plugin.class, Location.class, Consumer.class, long.class, long.class);
                entityGetScheduler = Entity.class.getMethod("getScheduler");
                // The third parameter is the callback for a retired entity; both entity calls pass
                // null for it, so nothing runs in that case.
                entityRun = entityType.getMethod("run", Plugin.class, Consumer.class, Runnable.class);
                entityRunDelayed = entityType.getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class, long.class);
                taskCancel = taskType.getMethod("cancel");
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Folia was detected but its scheduler API could not be reached.", exception);
            }
        }

        /**
         * A null task means the scheduler refused it, such as for a retired entity.
         */
        private TaskHandle handle(Object scheduled) {
            if (scheduled == null) {
                return TaskHandle.NOOP;
            }
            return () -> {
                try {
                    taskCancel.invoke(scheduled);
                } catch (ReflectiveOperationException ignored) {
                    // The task is gone either way.
                }
            };
        }
    }
}
