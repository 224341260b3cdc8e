// A stand-in of org.bukkit.scheduler.BukkitScheduler (the main thread and its ticks) so that DorleDex runs here.
package standin;

import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One main thread that runs sync tasks on their tick. In a run a clock thread ticks 20 times a
 * second ({@link #startClock()}); in tests the caller ticks by hand with {@link #tick(int)} and
 * is the main thread meanwhile. Before any clock exists, the thread that created the server is
 * the main thread. Async tasks run on a small pool at once.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
    private final Queue<Runnable> hostWork = new ConcurrentLinkedQueue<>();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    /**
     * A fixed pool of four threads, so a fifth async task waits for a free thread, unlike
     * CraftBukkit, whose async pool has no such limit.
     */
    private final ExecutorService async = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Async task " + asyncThreads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final Object tickLock = new Object();
    private volatile Thread mainThread = Thread.currentThread();
    private volatile Thread clock;
    private long currentTick;

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.id = ids.incrementAndGet();
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }

        private void run() {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getName()
                        + " generated an exception", throwable);
            }
        }
    }

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    /** A period below 1 means every tick. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Unlike CraftBukkit, where a negative period makes the task run only once, any negative
        // period here repeats the task every tick.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled = newTask(plugin, task, 0, -1);
        // The task goes to the pool at once, whereas CraftBukkit starts async tasks from the next
        // main-thread tick.
        async.execute(() -> {
            if (!scheduled.cancelled) {
                scheduled.run();
            }
            tasks.remove(scheduled.id);
        });
        return scheduled;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** The ticks run so far. */
    public long currentTick() {
        synchronized (queue) {
            return currentTick;
        }
    }

    /** Runs n ticks on the calling thread, which is the main thread while it ticks. */
    public void tick(int n) {
        synchronized (tickLock) {
            Thread previous = mainThread;
            mainThread = Thread.currentThread();
            try {
                for (int i = 0; i < n; i++) {
                    tickOnce();
                }
            } finally {
                mainThread = previous;
            }
        }
    }

    /** Starts the clock thread of a run: it becomes the main thread and ticks 20 times a second. */
    public void startClock() {
        Thread thread = new Thread(() -> {
            long next = System.nanoTime();
            while (!Thread.currentThread().isInterrupted()) {
                tick(1);
                next += TimeUnit.MILLISECONDS.toNanos(50);
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        TimeUnit.NANOSECONDS.sleep(wait);
                    } catch (InterruptedException exception) {
                        return;
                    }
                }
            }
        }, "Server thread");
        thread.setDaemon(true);
        mainThread = thread;
        clock = thread;
        thread.start();
    }

    /**
     * Runs work on the main thread and waits for it: at once when the caller is the main thread
     * or no clock runs, else at the start of the clock's next tick.
     */
    public void runOnMain(Runnable work) {
        if (clock == null || isPrimaryThread()) {
            work.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(work, null);
        hostWork.add(future);
        try {
            future.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(exception.getCause());
        }
    }

    /** Stops the clock, cancels every task and lets running async tasks finish. */
    void shutdown() {
        Thread thread = clock;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(5000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        clock = null;
        mainThread = Thread.currentThread();
        tasks.values().forEach(Task::cancel);
        async.shutdown();
        try {
            if (!async.awaitTermination(5, TimeUnit.SECONDS)) {
                logger.warning("Async tasks were still running at shutdown");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        synchronized (queue) {
            Task task = newTask(plugin, runnable, currentTick + Math.max(1, delay), period);
            queue.add(task);
            return task;
        }
    }

    private Task newTask(Plugin plugin, Runnable runnable, long nextRun, long period) {
        if (!plugin.isEnabled()) {
            // CraftBukkit throws IllegalPluginAccessException here; this stub throws
            // IllegalStateException, so a catch for the former does not see it.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, nextRun, period);
        tasks.put(task.id, task);
        return task;
    }

    private void tickOnce() {
        Runnable work;
        while ((work = hostWork.poll()) != null) {
            work.run();
        }
        long now;
        synchronized (queue) {
            now = ++currentTick;
        }
        while (true) {
            Task task;
            synchronized (queue) {
                task = queue.peek();
                if (task == null || task.nextRun > now) {
                    return;
                }
                queue.poll();
            }
            if (task.cancelled) {
                continue;
            }
            task.run();
            if (task.period > 0 && !task.cancelled) {
                synchronized (queue) {
                    task.nextRun = now + task.period;
                    queue.add(task);
                }
            } else {
                tasks.remove(task.id);
            }
        }
    }
}
