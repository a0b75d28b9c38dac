/* Stand-in for org.bukkit.World: a named world holding players and spawned entities. */
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A world of the stand-in server. */
public interface World {
    String getName();
    UUID getUID();
    List<Player> getPlayers();
    /** Creates an entity of the given type at the location; setup runs before it is in the world. */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup);
}
