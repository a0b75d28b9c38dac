/*
 * Stand-in for Vystorm Core's area service: regions (looked up by place or kind) and area flags.
 */
package Vystorm.vystorm_core._advancedMethods.areaHandler;

import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.Region;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Regions and area flags. */
public interface AreaInterface {
    Regions regions();
    Flags flags();

    /** The known regions. */
    interface Regions {
        /** The regions containing a location. */
        List<Region> at(Location location);
        /** All regions of one kind, e.g. "city". */
        List<Region> all(String kind);
    }

    /** Flag registry. */
    interface Flags {
        AreaFlag register(Plugin owner, String name, AreaFlag.Kind kind, String label, String description);
    }
}
