/*
 * Stand-in for Vystorm Core's region record: an area of one kind with attributes.
 */
package Vystorm.vystorm_core.region;

import java.util.Map;
import java.util.Optional;

/**
 * A region of a kind (e.g. "city"), with its id and attributes. The key, {@code kind:id}, names
 * it uniquely across kinds.
 *
 * @param world world name; x1..z2 the corners, inclusive
 */
public record Region(String kind, String id, String world, int x1, int z1, int x2, int z2,
                     Map<String, String> attributes) {
    public String key() { return kind + ":" + id; }

    public Optional<String> attribute(String name) { return Optional.ofNullable(attributes.get(name)); }
}
