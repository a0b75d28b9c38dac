/* Stand-in for at.pelnolin.stadtclaim.VystormCityApi: the city claim plugin's service (a player's role in a city). */
package at.pelnolin.stadtclaim;

import java.util.UUID;

/** City roles; registered as a service by the city plugin. */
public interface VystormCityApi {
    /** A player's standing in a city. */
    enum Role { OWNER, ASSISTANT, RESIDENT }

    /** The player's role in the city, or null when the player is not part of it. */
    Role role(UUID player, UUID city);
}
