/* Stand-in for org.bukkit.event.player.PlayerChangedWorldEvent: a player moved to another world. */
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** A world change; the player is already in the new world. */
public class PlayerChangedWorldEvent extends PlayerEvent {
    private final World from;

    public PlayerChangedWorldEvent(Player player, World from) {
        super(player);
        this.from = from;
    }

    public World getFrom() { return from; }
}
