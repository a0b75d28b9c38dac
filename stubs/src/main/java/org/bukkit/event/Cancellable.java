/* Stand-in for org.bukkit.event.Cancellable: an event a listener can stop. */
package org.bukkit.event;

/** An event that can be cancelled. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
