/*
 * Holds the tab list settings as an immutable record built by parse from a configuration section.
 * parse reads every key with a default and clamps numbers into fixed ranges. It lowercases names
 * used for lookup and ignores unknown sort keys. serverLabel and rank then look values up by
 * lowercased input. A null section yields exactly the defaults of an empty one.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The tab list's settings.
 *
 * <p>MiniMessage formats: {@code <prefix>} becomes the group prefix,
 * {@code <player>} the player name.</p>
 *
 * <p>The sorting is an ordered key list ({@code sort: [rank, name]}): when
 * the first key is equal, the next one decides. Rank goes by the group's
 * position in {@code rank-order}.</p>
 */
record TabConfig(
        /** this server's name */
        String serverName,
        int updateTicks,

        List<String> header,
        List<String> footer,

        /** <prefix><player><suffix> kind of MiniMessage */
        String nameFormat,
        String remoteFormat,

        /** section headers when grouping; placeholders <server>/<world>/<count> */
        String sectionServer,
        String sectionWorld,

        /** groups in rank order, best first — others after them */
        List<String> rankOrder,

        /** a group's color — feeds the placeholder <group_color> (MiniMessage tag) */
        Map<String, String> groupColors,

        /** ordered key chain — first key equal, the next one decides */
        List<Sort> sort,

        /** group the list per server and per world */
        boolean groupServers,
        boolean groupWorlds,

        /** subserver id → display name */
        Map<String, String> serverNames,

        /** servers not shown in the tab list */
        Set<String> hiddenServers,

        Set<String> hiddenWorlds,

        /** network timeout in seconds */
        int ttlSeconds,
        int maxPerServer) {

    /** Sort keys. */
    enum Sort { RANK, NAME, PING, WORLD }

    /** Defaults used when a format is missing. */
    static final String DEFAULT_NAME = "<prefix><group_color><player></group_color><suffix>";
    static final String DEFAULT_REMOTE = "<dark_gray>[<server>]</dark_gray> <prefix><group_color><player></group_color><suffix>";

    static final String DEFAULT_SECTION_SERVER = "<gold><bold>» <server></bold> <gray>(<count>)";
    static final String DEFAULT_SECTION_WORLD = "<aqua>  <world> <gray>(<count>)";

    TabConfig {
        // The copies make every collection unmodifiable; the copyOf methods reject null elements,
        // which the helpers in parse already drop. Map.copyOf does not keep the insertion order of
        // the maps parse builds.
        header = List.copyOf(header);
        footer = List.copyOf(footer);
        rankOrder = List.copyOf(rankOrder);
        groupColors = Map.copyOf(groupColors);
        sort = List.copyOf(sort);
        serverNames = Map.copyOf(serverNames);
        hiddenServers = Set.copyOf(hiddenServers);
        hiddenWorlds = Set.copyOf(hiddenWorlds);
    }

    static TabConfig defaults() {
        // Parsing null goes through the empty-configuration path, so the defaults are written in
        // one place only.
        return parse(null);
    }

    /** Tolerant by construction — broken values fall back to defaults. */
    static TabConfig parse(ConfigurationSection c) {
        if (c == null) c = new YamlConfiguration();

        List<Sort> keys = new ArrayList<>();
        // Example: sort [name, bogus, NAME, ping] gives NAME, PING. Entries are lowercased, then
        // uppercased for valueOf; unknown ones are dropped and duplicates skipped.
        for (String k : lower(c.getStringList("sort"))) {
            try {
                Sort s = Sort.valueOf(k.toUpperCase(Locale.ROOT));
                if (!keys.contains(s)) keys.add(s);
            } catch (IllegalArgumentException ignored) {
                // unknown keys being ignored is better than a failed load
            }
        }
        // An empty list, or one with only unknown keys, falls back to rank, then name.
        if (keys.isEmpty()) keys = List.of(Sort.RANK, Sort.NAME);

        // Only the entries "server" and "world" have any effect.
        List<String> groupBy = lower(c.getStringList("group-by"));

        Map<String, String> colors = new LinkedHashMap<>();
        ConfigurationSection gc = c.getConfigurationSection("group-colors");
        if (gc != null) {
            for (String g : gc.getKeys(false)) {
                // Group keys are lowercased so that lookups with a lowercased group find them; a
                // missing value becomes "".
                colors.put(g.toLowerCase(Locale.ROOT), gc.getString(g, ""));
            }
        }

        Map<String, String> names = new LinkedHashMap<>();
        ConfigurationSection sn = c.getConfigurationSection("network.server-names");
        if (sn != null) {
            for (String id : sn.getKeys(false)) {
                // Ids are lowercased for serverLabel's lookup; a missing display name falls back
                // to the id as written.
                names.put(id.toLowerCase(Locale.ROOT), sn.getString(id, id));
            }
        }

        return new TabConfig(
                c.getString("server-name", "").trim(),
                Math.clamp(c.getInt("update-ticks", 20), 10, 600),
                textList(c, "header.lines"),
                textList(c, "footer.lines"),
                text(c.getString("names.format"), DEFAULT_NAME),
                text(c.getString("network.format"), DEFAULT_REMOTE),
                text(c.getString("sections.server"), DEFAULT_SECTION_SERVER),
                text(c.getString("sections.world"), DEFAULT_SECTION_WORLD),
                lower(c.getStringList("rank-order")),
                colors,
                keys,
                groupBy.contains("server"),
                groupBy.contains("world"),
                names,
                Set.copyOf(lower(c.getStringList("network.hide-servers"))),
                Set.copyOf(lower(c.getStringList("hide-worlds"))),
                Math.clamp(c.getInt("network.timeout-seconds", 30), 5, 600),
                Math.clamp(c.getInt("network.max-players-per-server", 200), 1, 500));
    }

    private static String text(String value, String fallback) {
        // A blank value counts as missing.
        return value == null || value.isBlank() ? fallback : value;
    }

    /** Lines stay as they were written; only nulls are dropped. */
    private static List<String> textList(ConfigurationSection c, String path) {
        List<String> out = new ArrayList<>();
        for (String entry : c.getStringList(path)) {
            // Blank lines are kept, so a header or footer can hold empty rows.
            if (entry != null) out.add(entry);
        }
        return out;
    }

    private static List<String> lower(List<String> raw) {
        List<String> out = new ArrayList<>();
        for (String e : raw) {
            // Entries are trimmed and lowercased; null and blank ones are dropped.
            if (e != null && !e.isBlank()) out.add(e.trim().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** Display name of a subserver — unknown ids carry themselves. */
    String serverLabel(String id) {
        // Null or empty gives "".
        if (id == null || id.isEmpty()) return "";
        return serverNames.getOrDefault(id.toLowerCase(Locale.ROOT), id);
    }

    /** Rank of a group — unknown ones after all defined ones. */
    int rank(String group) {
        // Example with rank-order [admin, mod]: "MOD" ranks 1, while "vip" and null rank 2. lower
        // never keeps an empty entry, so the "" used for null never matches.
        int i = rankOrder.indexOf(group == null ? "" : group.toLowerCase(Locale.ROOT));
        return i < 0 ? rankOrder.size() : i;
    }
}
