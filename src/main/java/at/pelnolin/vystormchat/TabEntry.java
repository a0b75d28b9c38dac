/*
 * Immutable tab-list data for one player; the compact constructor turns every null string into an
 * empty one and clamps ping into 0..9999, so sorting, hashing and rendering never meet null.
 * onServer copies an entry with only its server replaced.
 */
package at.pelnolin.vystormchat;

import java.util.UUID;

/** One player as it appears in the tab list, local or learned from another server. */
record TabEntry(UUID id, String name, String group, String prefix, String suffix, String server,
                String world, int ping, boolean remote) {

    TabEntry {
        name = name == null ? "" : name;
        group = group == null ? "" : group;
        prefix = prefix == null ? "" : prefix;
        suffix = suffix == null ? "" : suffix;
        server = server == null ? "" : server;
        world = world == null ? "" : world;
        ping = Math.clamp(ping, 0, 9999);
    }

    TabEntry onServer(String serverName) {
        return new TabEntry(id, name, group, prefix, suffix, serverName, world, ping, remote);
    }
}
