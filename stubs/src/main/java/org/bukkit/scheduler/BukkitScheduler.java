/* Stand-in for org.bukkit.scheduler.BukkitScheduler: tasks on the main thread by ticks (20 a second) or on a pool. */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

/** The server's scheduler; delays and periods are in ticks. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    /** Runs the call on the main thread; the future completes there. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
    void cancelTasks(Plugin plugin);
}
