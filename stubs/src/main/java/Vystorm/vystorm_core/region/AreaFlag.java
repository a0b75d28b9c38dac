/*
 * Stand-in for Vystorm Core's area flag: a named switch regions may set, queried at a location.
 */
package Vystorm.vystorm_core.region;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A registered area flag. */
public interface AreaFlag {
    /** Whether the flag allows the player at the location (unset means allowed). */
    boolean allowed(Player player, Location location);

    /** Who a flag applies to. */
    enum Kind { PLAYER }
}
