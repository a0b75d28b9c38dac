/* Stand-in for org.bukkit.event.Event: something listeners are told about. */
package org.bukkit.event;

/** An event; asynchronous ones are fired off the main thread. */
public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }
    protected Event(boolean async) { this.async = async; }

    public boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
}
