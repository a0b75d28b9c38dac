/*
 * Holds remote players per server, keyed by the server name in lower case, together with the time
 * that server was last heard from. Snapshots replace a server's players wholesale, touch refreshes
 * only the time, and expire, retain, remove and clear drop whole servers. Every change to the
 * visible set bumps a counter, which callers compare against a saved value to decide when to
 * rebuild.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The tab of remote players: one roster per server, fed by that server's snapshots. Knowing each
 * server separately is what lets a server going away take its players with it instead of leaving
 * dead entries in tab.
 */
final class TabRoster {

    /**
     * A server's players by id, and the time of its last snapshot or touch.
     */
    private record Known(Map<UUID, TabEntry> players, long seen) {
    }

    /**
     * LinkedHashMap keeps servers in first-seen order, and putting an existing key keeps its
     * place, so players() stays stable across snapshots.
     */
    private final Map<String, Known> servers = new LinkedHashMap<>();

    /** Bumped whenever the set of remote entries changes, so views know a rebuild is due. */
    private long changes;

    long changes() {
        return changes;
    }

    /** A snapshot is the server's whole online set: it replaces what was known and refreshes the clock. */
    void apply(String server, List<TabEntry> players, long now, int maxPlayers) {
        if (server == null || server.isBlank()) {
            return;
        }
        // A repeated id in one snapshot replaces the earlier entry in place without growing the
        // map, so maxPlayers counts distinct ids; a maxPlayers of zero or less leaves the server
        // with no players.
        Map<UUID, TabEntry> next = new LinkedHashMap<>();
        for (TabEntry player : players) {
            if (next.size() >= maxPlayers) {
                break;
            }
            // Every entry is rebuilt with this server's name and remote set to true, since entries
            // decoded by TabWire arrive with an empty server.
            next.put(player.id(), new TabEntry(player.id(), player.name(), player.group(), player.prefix(),
                    player.suffix(), server, player.world(), player.ping(), true));
        }
        String key = server.toLowerCase(Locale.ROOT);
        Known before = servers.get(key);
        servers.put(key, new Known(next, now));
        // Changes count only when the player map differs by equals; an identical snapshot just
        // refreshes the clock.
        if (before == null || !before.players.equals(next)) {
            changes++;
        }
    }

    /** Keeps a known server alive without replacing its players. */
    void touch(String server, long now) {
        // Unknown servers are not created here, so only a snapshot can add one, and touching never
        // bumps changes.
        Known known = servers.get(server.toLowerCase(Locale.ROOT));
        if (known != null) {
            servers.put(server.toLowerCase(Locale.ROOT), new Known(known.players, now));
        }
    }

    boolean remove(String server) {
        boolean removed = servers.remove(server.toLowerCase(Locale.ROOT)) != null;
        if (removed) {
            changes++;
        }
        return removed;
    }

    void clear() {
        if (!servers.isEmpty()) {
            changes++;
        }
        servers.clear();
    }

    /** Drops servers that have not sent anything within the timeout, returning how many left. */
    int expire(long now, long timeoutMillis) {
        int before = servers.size();
        // A server is dropped only when strictly older than the timeout: with seen 1000 and
        // timeout 5000, now 6000 keeps it and now 6001 drops it.
        servers.values().removeIf(known -> now - known.seen > timeoutMillis);
        if (servers.size() != before) {
            changes++;
        }
        return before - servers.size();
    }

    /** Keeps only these servers, returning how many were dropped. */
    int retain(Set<String> live) {
        // Live names are lowered to match the map keys, so "Lobby" keeps the server stored as
        // "lobby".
        Set<String> lower = new HashSet<>();
        for (String name : live) {
            lower.add(name.toLowerCase(Locale.ROOT));
        }
        int before = servers.size();
        servers.keySet().removeIf(server -> !lower.contains(server));
        if (servers.size() != before) {
            changes++;
        }
        return before - servers.size();
    }

    /** The retained remote players across every known server, in deterministic order. */
    List<TabEntry> players() {
        List<TabEntry> out = new ArrayList<>();
        for (Known known : servers.values()) {
            out.addAll(known.players.values());
        }
        return out;
    }

    boolean isEmpty() {
        return servers.isEmpty();
    }
}
