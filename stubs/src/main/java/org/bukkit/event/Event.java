/* Stand-in for org.bukkit.event.Event: something listeners are told about. */
package org.bukkit.event;

/** An event. */
public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
