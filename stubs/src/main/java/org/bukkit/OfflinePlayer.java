/* Stand-in for org.bukkit.OfflinePlayer: a player known to the server, online or not. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A known player; {@link #getPlayer()} is null while offline. */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    Player getPlayer();
    boolean isOnline();
    boolean hasPlayedBefore();
}
