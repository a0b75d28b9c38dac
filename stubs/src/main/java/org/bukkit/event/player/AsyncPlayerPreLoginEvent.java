/* Stand-in for org.bukkit.event.player.AsyncPlayerPreLoginEvent: a login checked off the main thread. */
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

/** A login before the player exists. */
public class AsyncPlayerPreLoginEvent extends Event {
    /** Whether the login may go on. */
    public enum Result { ALLOWED }

    private final String name;
    private final UUID id;

    public AsyncPlayerPreLoginEvent(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public Result getLoginResult() { return Result.ALLOWED; }
}
