/*
 * The stand-in server's scheduler: tasks due at a tick run on the main thread (20 ticks a second), asynchronous
 * ones on a thread pool once due; timers repeat by their period; callSyncMethod completes its future on the main
 * thread.
 */
package standin.server;

import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tick-based tasks. */
final class Scheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Integer.compare(a.id, b.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> StandInServer.daemon(r, "Async task"));
    private volatile long tick;

    long tick() { return ++tick; }
    long currentTick() { return tick; }

    /** Runs every task due by now (tasks added meanwhile for this tick run too). */
    void runDue() {
        while (true) {
            Task task;
            synchronized (queue) {
                task = queue.peek();
                if (task == null || task.due > tick) return;
                queue.poll();
            }
            if (task.cancelled) continue;
            if (task.period > 0) schedule(task, tick + task.period);
            if (task.async) pool.execute(task::run);
            else task.run();
        }
    }

    void shutdown() {
        synchronized (queue) {
            queue.clear();
        }
        pool.shutdownNow();
    }

    /**
     * No check that the plugin is enabled, unlike Bukkit, which throws
     * IllegalPluginAccessException when a disabled plugin schedules a task.
     */
    private Task add(Plugin plugin, Runnable work, long delay, long period, boolean async) {
        Task task = new Task(ids.incrementAndGet(), plugin, work, period <= 0 ? 0 : period, async);
        schedule(task, tick + Math.max(delay, async && delay <= 0 ? 0 : 1));
        return task;
    }

    private void schedule(Task task, long due) {
        synchronized (queue) {
            task.due = due;
            queue.add(task);
        }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0, false); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0, false); }
    /**
     * A negative period repeats every tick in this stub, while Bukkit runs such a task once; a
     * period of 0 becomes 1 in both.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), false); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0, true); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period), true); }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> call) {
        FutureTask<T> future = new FutureTask<>(call);
        add(plugin, future, 0, 0, false);
        return future;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            queue.forEach(task -> { if (task.plugin == plugin) task.cancelled = true; });
        }
    }

    /** One scheduled task. */
    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable work;
        final long period;
        final boolean async;
        volatile long due;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable work, long period, boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.work = work;
            this.period = period;
            this.async = async;
        }

        void run() {
            try {
                work.run();
            } catch (RuntimeException | LinkageError failed) {
                (plugin == null ? org.bukkit.Bukkit.getServer().getLogger() : plugin.getLogger())
                        .log(Level.WARNING, "Task #" + id + (plugin == null ? "" : " of " + plugin.getName()) + " threw an exception", failed);
            }
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }
}
