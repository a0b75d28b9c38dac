/* Stand-in for org.bukkit.scheduler.BukkitTask: a scheduled task that can be cancelled. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task. */
public interface BukkitTask {
    int getTaskId();
    Plugin getOwner();
    boolean isCancelled();
    void cancel();
}
