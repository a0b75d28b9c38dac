/*
 * Turns a flat list of tab entries into the ordered rows of the client's player list, with no
 * state of its own. arrange drops entries on hidden servers or worlds, sorts players with
 * playerOrder, and optionally buckets them by server (local server first) and by world, adding
 * header rows; it then stamps each row with a weight counting down from TOP. fakeId and sectionId
 * derive deterministic name-based UUIDs, so a remote player or a section keeps the same identifier
 * across redraws. sortName turns a weight into a name whose ascending order matches descending
 * weight.
 */
package at.pelnolin.vystormchat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Pure arrangement of the cross-network tab list: filtering, grouping into server and
 * world sections, sort order, and the identifiers injected into the player list.
 */
final class TabLayout {

    /** Section headers ride in the same list as everything else. */
    enum Kind { PLAYER, SERVER, WORLD }

    /** One rendered row; {@code fakeId} is the identifier the row is listed under. */
    record Row(Kind kind, TabEntry entry, String server, String world, int count, int order,
               UUID fakeId) {
    }

    private TabLayout() {
    }

    /** Id for a remote player listed on this server, namespaced by the player's server. */
    static UUID fakeId(String server, UUID player) {
        // nameUUIDFromBytes gives the same version-3 UUID for the same text every time. The server
        // is lowercased, so "Lobby" and "lobby" give one id, while the same player seen on two
        // servers gets two.
        return UUID.nameUUIDFromBytes(
                ("vystormchat-tab:player:" + server.toLowerCase(Locale.ROOT) + ":" + player)
                        .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Id for a section header row. Namespaced on kind as well, so a server named like a
     * world cannot collide with the world's header.
     */
    static UUID sectionId(Kind kind, String server, String world) {
        // The kind goes in through its enum name and both parts are lowercased, so headers
        // differing only in case share one id; server headers pass an empty world.
        return UUID.nameUUIDFromBytes((
                "vystormchat-tab:" + kind + ":" + server.toLowerCase(Locale.ROOT) + ":"
                        + world.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }

    /** Weight of the first row; each following row counts down from here. */
    static final int TOP = 30_000;

    /** Arranges players into the order they appear in the client's list. */
    static List<Row> arrange(List<TabEntry> entries, String localServer, TabConfig config, boolean sections) {
        List<TabEntry> shown = new ArrayList<>();
        // Both tests compare the lowercased server or world against the configured sets, so a set
        // member written with capitals never matches.
        for (TabEntry entry : entries) {
            // Hidden servers only filter remote players; hidden worlds filter everyone.
            if (config.hiddenServers().contains(entry.server().toLowerCase(Locale.ROOT))
                    && entry.remote()) {
                continue;
            }
            if (config.hiddenWorlds().contains(entry.world().toLowerCase(Locale.ROOT))) {
                continue;
            }
            shown.add(entry);
        }
        Comparator<TabEntry> byPlayer = playerOrder(config);
        List<Row> rows = new ArrayList<>();
        // Three layouts: flat with no headers, server buckets (each optionally split into worlds),
        // or world buckets spanning all servers.
        if (!config.groupServers() && !config.groupWorlds()) {
            // Player order already ends in name and id, so the server only separates entries that
            // share both, such as one id reported by two servers.
            shown.sort(byPlayer.thenComparing(TabEntry::server, String.CASE_INSENSITIVE_ORDER));
            for (TabEntry entry : shown) {
                rows.add(player(entry, 0));
            }
        } else if (config.groupServers()) {
            // TreeMap treats keys that compare as 0 as one key, and serverOrder ignores case, so
            // "Hub" and "hub" land in one bucket under the spelling seen first.
            Map<String, List<TabEntry>> byServer = new TreeMap<>(serverOrder(localServer, config));
            for (TabEntry entry : shown) {
                byServer.computeIfAbsent(entry.server(), k -> new ArrayList<>()).add(entry);
            }
            for (var server : byServer.entrySet()) {
                // A server header appears only when there are at least two server buckets; a lone
                // server lists its players without one.
                if (sections && byServer.size() > 1) {
                    rows.add(header(Kind.SERVER, server.getKey(), "", server.getValue().size()));
                }
                group(rows, server.getValue(), config, sections, byPlayer);
            }
        } else {
            // Worlds are grouped across servers here, so the server tie-break keeps players of one
            // world but different servers in a fixed order.
            group(rows, shown, config, sections, byPlayer.thenComparing(TabEntry::server, String.CASE_INSENSITIVE_ORDER));
        }
        // List position follows descending weight.
        List<Row> ordered = new ArrayList<>(rows.size());
        // Headers and players share one counter, so a header sits just above its members: three
        // rows get 30000, 29999 and 29998. The 0 that player() and header() put in order is always
        // replaced here.
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            ordered.add(new Row(row.kind, row.entry, row.server, row.world, row.count, TOP - i,
                    row.fakeId));
        }
        return ordered;
    }

    private static void group(List<Row> rows, List<TabEntry> members, TabConfig config,
                              boolean sections, Comparator<TabEntry> byPlayer) {
        // Without world grouping the bucket is just sorted and listed, with no world headers.
        if (!config.groupWorlds()) {
            members.sort(byPlayer);
            for (TabEntry entry : members) {
                rows.add(player(entry, 0));
            }
            return;
        }
        // Case-insensitive keys merge "World" and "world" into one bucket.
        Map<String, List<TabEntry>> byWorld = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (TabEntry entry : members) {
            byWorld.computeIfAbsent(entry.world(), k -> new ArrayList<>()).add(entry);
        }
        for (var world : byWorld.entrySet()) {
            // Every bucket holds at least one entry, because it is created only when an entry is
            // added. The header names a server only when all members match it exactly; a world
            // shared by two servers gets an empty server, which also changes its sectionId.
            String server = world.getValue().getFirst().server();
            boolean sameServer = world.getValue().stream().allMatch(e -> e.server().equals(server));
            if (sections) {
                rows.add(header(Kind.WORLD, sameServer ? server : "", world.getKey(), world.getValue().size()));
            }
            world.getValue().sort(byPlayer);
            for (TabEntry entry : world.getValue()) {
                rows.add(player(entry, 0));
            }
        }
    }

    private static Row player(TabEntry entry, int order) {
        // Local players keep their real UUID; remote ones are listed under the namespaced fakeId.
        return new Row(Kind.PLAYER, entry, entry.server(), entry.world(), 0, order,
                entry.remote() ? fakeId(entry.server(), entry.id()) : entry.id());
    }

    private static Row header(Kind kind, String server, String world, int count) {
        // Header rows carry no entry, and count is the number of players in their bucket.
        return new Row(kind, null, server, world, count, 0, sectionId(kind, server, world));
    }

    /** The server this one is on sorts first, then by label, then by name. */
    private static Comparator<String> serverOrder(String localServer, TabConfig config) {
        // With local server "hub" and buckets "Hub", "beta", "alpha", the result is Hub, then
        // alpha and beta by label, with the raw name breaking equal labels.
        return (a, b) -> {
            boolean localA = a.equalsIgnoreCase(localServer);
            boolean localB = b.equalsIgnoreCase(localServer);
            if (localA != localB) {
                return localA ? -1 : 1;
            }
            int byLabel = config.serverLabel(a).compareToIgnoreCase(config.serverLabel(b));
            return byLabel != 0 ? byLabel : a.compareToIgnoreCase(b);
        };
    }

    /** Compares players by the configured keys, then by name and id for stability. */
    static Comparator<TabEntry> playerOrder(TabConfig config) {
        Comparator<TabEntry> result = null;
        // Keys chain in configured order: [RANK, PING] compares rank values ascending, then ping
        // ascending. An empty list leaves only the tail.
        for (TabConfig.Sort key : config.sort()) {
            Comparator<TabEntry> next = switch (key) {
                case RANK -> Comparator.comparingInt(entry -> config.rank(entry.group()));
                case NAME -> Comparator.comparing(TabEntry::name, String.CASE_INSENSITIVE_ORDER);
                case PING -> Comparator.comparingInt(TabEntry::ping);
                case WORLD -> Comparator.comparing(TabEntry::world, String.CASE_INSENSITIVE_ORDER);
            };
            result = result == null ? next : result.thenComparing(next);
        }
        // Name then UUID makes the order total, so ties never depend on the order entries arrived
        // in.
        Comparator<TabEntry> tail = Comparator
                .comparing(TabEntry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(TabEntry::id);
        return result == null ? tail : result.thenComparing(tail);
    }

    /** Listed sorted ascending by name, so the names themselves encode the weight. */
    static String sortName(int order) {
        // Order 30000 gives 60000-30000, "~30000", and order 29999 gives "~30001", so higher
        // weight sorts first. Zero-padding to five digits makes text order match numeric order,
        // and the clamp keeps the number within five digits.
        return "~" + String.format(Locale.ROOT, "%05d", Math.clamp(TOP * 2 - order, 0, 99_999));
    }

    /** Player names per server, in the order the entries arrive. */
    static Map<String, List<String>> namesByServer(List<TabEntry> entries) {
        // LinkedHashMap keeps servers in first-seen order; duplicate names are kept as they come.
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (TabEntry entry : entries) {
            out.computeIfAbsent(entry.server(), k -> new ArrayList<>()).add(entry.name());
        }
        return out;
    }
}
