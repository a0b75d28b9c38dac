/* Stand-in for org.bukkit.event.EventException: a listener failed; the cause is what it threw. */
package org.bukkit.event;

/** A failed listener. */
public class EventException extends Exception {
    private static final long serialVersionUID = 1L;

    public EventException(Throwable cause) {
        super(cause);
    }
}
