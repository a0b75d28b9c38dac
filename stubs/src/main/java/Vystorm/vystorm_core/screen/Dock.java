/*
 * Stand-in for Vystorm Core's HUD dock client of one plugin.
 */
package Vystorm.vystorm_core.screen;

import java.util.function.Function;

import org.bukkit.entity.Player;

/** One plugin's dock tiles. */
public interface Dock {
    /** Adds a tile whose view is made per player. */
    void register(DockTile tile, Function<Player, DockView> view);

    void unregister(String tile);

    /** Redraws the tile for the player now. */
    void update(Player player, String tile);
}
