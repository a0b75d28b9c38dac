/* Stand-in for org.bukkit.scheduler.BukkitTask: a scheduled task that can be cancelled. */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    boolean isCancelled();
    void cancel();
}
