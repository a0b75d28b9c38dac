/* Stand-in for at.pelnolin.factions.api.FactionsApi: the factions plugin's service (membership and faction names). */
package at.pelnolin.factions.api;

import java.util.Optional;
import java.util.UUID;

/** Factions; registered as a service by the factions plugin. */
public interface FactionsApi {
    /** A faction as others see it. */
    record Faction(String id, String name) {}

    /** The id of the player's faction. */
    Optional<String> membership(UUID player);

    Optional<Faction> faction(String id);
}
