/*
 * The snapshot States keeps for each online player. basic starts one from the join position with
 * the name as display name and empty group, prefix and suffix; withPosition (fast tick) and
 * withMeta (slow tick) each return a copy with their part replaced and keep the other part. Region
 * keys read "<kind>:<id>" as Core's area service gives them, so region(kinds) tells kinds apart by
 * the text before the first colon.
 */
package at.pelnolin.vystormchat;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * One player's chat-relevant state, immutable, readable from any thread. Party, city and faction
 * ids and names are null without a membership; group, prefix and suffix are never null.
 */
record PlayerState(UUID id, String name, Component displayName, UUID world, String worldName,
                   double x, double y, double z, List<String> regions,
                   String partyId, String partyName, String cityId, String cityName,
                   String factionId, String factionName,
                   String group, String prefix, String suffix, long playTicks) {

    PlayerState {
        regions = List.copyOf(regions);
    }

    static PlayerState basic(UUID id, String name, UUID worldId, String worldName, double x, double y, double z) {
        return new PlayerState(id, name, Component.text(name), worldId, worldName, x, y, z, List.of(),
                null, null, null, null, null, null, "", "", "", 0);
    }

    PlayerState withPosition(UUID worldId, String worldName, double x, double y, double z,
                             List<String> regionKeys, String partyId, String partyName) {
        return new PlayerState(id, name, displayName, worldId, worldName, x, y, z, regionKeys,
                partyId, partyName, cityId, cityName, factionId, factionName, group, prefix, suffix, playTicks);
    }

    PlayerState withMeta(Component displayName, String cityId, String cityName, String factionId,
                         String factionName, String group, String prefix, String suffix, long playTicks) {
        return new PlayerState(id, name, displayName == null ? Component.text(name) : displayName, world,
                worldName, x, y, z, regions, partyId, partyName, cityId, cityName, factionId, factionName,
                group, prefix, suffix, playTicks);
    }

    /** The first region the player stands in whose kind is one of {@code kinds} (any kind when empty), or null. */
    String region(Set<String> kinds) {
        for (String key : regions) {
            int colon = key.indexOf(':');
            if (kinds.isEmpty() || colon > 0 && kinds.contains(key.substring(0, colon).toLowerCase(Locale.ROOT))) {
                return key;
            }
        }
        return null;
    }

    /** The membership id a group scope reaches, or null. */
    String groupOf(Channel.Scope scope) {
        return switch (scope) {
            case PARTY -> partyId;
            case CITY -> cityId;
            case FACTION -> factionId;
            default -> null;
        };
    }

    /** The name people know that membership by, or null. */
    String groupName(Channel.Scope scope) {
        return switch (scope) {
            case PARTY -> partyName;
            case CITY -> cityName;
            case FACTION -> factionName;
            default -> null;
        };
    }
}
