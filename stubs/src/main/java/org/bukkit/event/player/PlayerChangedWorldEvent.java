/* Stand-in for org.bukkit.event.player.PlayerChangedWorldEvent: a player moved to another world. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A world change; the player is already in the new world. */
public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
