/* Stand-in for org.bukkit.entity.Entity: a thing in a world. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** An entity; {@link #getLocation()} gives a copy. */
public interface Entity {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    double getHeight();
    boolean isDead();
    void remove();
    boolean addPassenger(Entity passenger);
    void setPersistent(boolean persistent);
    /** Whether players see it without {@link Player#showEntity}. */
    void setVisibleByDefault(boolean visible);
}
