/* Stand-in for org.bukkit.plugin.EventExecutor: runs one listener for an event (registered with registerEvent). */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Calls a listener. */
@FunctionalInterface
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
