/* Stand-in for org.bukkit.event.player.PlayerJoinEvent: a player came online. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A join. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player); }
}
