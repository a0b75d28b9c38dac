/* Stand-in for org.bukkit.event.player.PlayerQuitEvent: a player is leaving (still online while it fires). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A quit. */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) { super(player); }
}
