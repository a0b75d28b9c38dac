/*
 * Stand-in for Vystorm Core's placeholder registry (namespaces, viewer values, rankings), its
 * areas (regions by kind with attributes, area flags) and its parties. Their data is set and read
 * from the console verbs "region", "party", "placeholder" and "ranking".
 */
package standin.core;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._advancedMethods.areaHandler.AreaInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.Region;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Placeholders, areas and parties. */
final class CoreData implements PlaceholderInterface, AreaInterface, AreaInterface.Regions, AreaInterface.Flags, API.Parties {
    private final Map<String, Namespace> namespaces = new ConcurrentHashMap<>();
    private final List<Region> regions = new CopyOnWriteArrayList<>();
    /** Flag values by region key, then flag name. */
    private final Map<String, Map<String, Boolean>> flagValues = new ConcurrentHashMap<>();
    private final Map<String, String> flagLabels = new ConcurrentHashMap<>();
    private final Map<String, Party> parties = new ConcurrentHashMap<>();
    private final Map<UUID, Party> members = new ConcurrentHashMap<>();

    /** One namespace's values and rankings. */
    private static final class Namespace implements PlaceholderNamespace {
        final Map<String, PlaceholderValue> values = new ConcurrentHashMap<>();
        final Map<String, RankingSource> rankings = new ConcurrentHashMap<>();
        final Map<String, RankingInfo> infos = new ConcurrentHashMap<>();

        @Override public void add(PlaceholderValue value) { values.put(value.key, value); }

        @Override
        public void ranking(String key, RankingInfo info, RankingSource source) {
            infos.put(key, info);
            rankings.put(key, source);
        }

        @Override
        public void removeRanking(String key) {
            infos.remove(key);
            rankings.remove(key);
        }
    }

    @Override
    public PlaceholderNamespace register(Plugin owner, String namespace) {
        return namespaces.computeIfAbsent(namespace.toLowerCase(Locale.ROOT), n -> new Namespace());
    }

    @Override
    public Optional<PlaceholderNamespace> namespace(String namespace) {
        return Optional.ofNullable(namespaces.get(namespace.toLowerCase(Locale.ROOT)));
    }

    /** Console verb: {@code placeholder <player> <namespace>_<key>}. */
    void placeholder(List<String> args) {
        Player player = args.size() < 2 ? null : Bukkit.getPlayerExact(args.get(0));
        String full = args.size() < 2 ? "" : args.get(1);
        int cut = full.indexOf('_');
        Namespace ns = cut < 0 ? null : namespaces.get(full.substring(0, cut));
        PlaceholderValue value = ns == null ? null : ns.values.get(full.substring(cut + 1));
        if (player == null || value == null) {
            CorePlugin.print("console", "placeholder: usage placeholder <online player> <namespace>_<key> (known: "
                    + String.join(", ", namespaces.entrySet().stream().flatMap(e -> e.getValue().values.keySet().stream()
                    .map(k -> e.getKey() + "_" + k)).sorted().toList()) + ")");
            return;
        }
        CorePlugin.print("console", "placeholder " + full + " for " + player.getName() + ": " + value.resolver.apply(player)
                + " (" + CoreLang.plainText(value.description) + ")");
    }

    /** Console verb: {@code ranking <namespace> <key> [rows]}. */
    void ranking(List<String> args) {
        Namespace ns = args.isEmpty() ? null : namespaces.get(args.get(0));
        RankingSource source = ns == null || args.size() < 2 ? null : ns.rankings.get(args.get(1));
        if (source == null) {
            CorePlugin.print("console", "ranking: usage ranking <namespace> <key> [rows]");
            return;
        }
        RankingInfo info = ns.infos.get(args.get(1));
        CorePlugin.print("console", "ranking " + args.get(0) + "_" + args.get(1) + ": " + CoreLang.plainText(info.label())
                + " - " + CoreLang.plainText(info.description()));
        int place = 0;
        for (RankingSource.Row row : source.top(args.size() > 2 ? Integer.parseInt(args.get(2)) : 10)) {
            CorePlugin.print("console", "ranking: " + ++place + ". " + row.name() + " " + row.value());
        }
    }

    @Override public Regions regions() { return this; }
    @Override public Flags flags() { return this; }

    private static boolean contains(Region r, Location at) {
        int x = at.getBlockX(), z = at.getBlockZ();
        return r.world().equalsIgnoreCase(at.getWorld().getName()) && x >= Math.min(r.x1(), r.x2())
                && x <= Math.max(r.x1(), r.x2()) && z >= Math.min(r.z1(), r.z2()) && z <= Math.max(r.z1(), r.z2());
    }

    private static long size(Region r) { return (long) (Math.abs(r.x2() - r.x1()) + 1) * (Math.abs(r.z2() - r.z1()) + 1); }

    /** Innermost (smallest) region first. */
    @Override
    public List<Region> at(Location location) {
        return regions.stream().filter(r -> contains(r, location)).sorted(Comparator.comparingLong(CoreData::size)).toList();
    }

    @Override
    public List<Region> all(String kind) { return regions.stream().filter(r -> r.kind().equalsIgnoreCase(kind)).toList(); }

    @Override
    public AreaFlag register(Plugin owner, String name, AreaFlag.Kind kind, String label, String description) {
        flagLabels.put(name, label + " - " + description);
        return (player, location) -> {
            for (Region region : at(location)) {
                Boolean value = flagValues.getOrDefault(region.key(), Map.of()).get(name);
                if (value != null) return value;
            }
            return true;
        };
    }

    /**
     * Console verb: {@code region add <kind> <id> <world> <x1> <z1> <x2> <z2> [attr=value...]},
     * {@code region remove <kind> <id>}, {@code region flag <kind> <id> <flag> allow|deny|unset},
     * {@code region list}. A city id that is not a UUID is a city name, made a UUID as the city
     * stand-in does.
     */
    void region(List<String> args) {
        String what = args.isEmpty() ? "" : args.get(0);
        String kind = args.size() > 1 ? args.get(1).toLowerCase(Locale.ROOT) : "";
        String id = args.size() > 2 ? cityId(kind, args.get(2)) : "";
        if (what.equals("add") && args.size() >= 8 && args.subList(4, 8).stream().allMatch(n -> n.matches("-?\\d+"))) {
            Map<String, String> attributes = new HashMap<>();
            for (String pair : args.subList(8, args.size())) {
                int eq = pair.indexOf('=');
                if (eq > 0) attributes.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            if (kind.equals("city") && !id.equals(args.get(2))) attributes.putIfAbsent("name", args.get(2));
            regions.removeIf(r -> r.kind().equals(kind) && r.id().equals(id));
            Region region = new Region(kind, id, args.get(3), Integer.parseInt(args.get(4)), Integer.parseInt(args.get(5)),
                    Integer.parseInt(args.get(6)), Integer.parseInt(args.get(7)), Map.copyOf(attributes));
            regions.add(region);
            CorePlugin.print("console", "region: added " + region.key() + " " + attributes);
        } else if (what.equals("remove") && args.size() == 3) {
            regions.removeIf(r -> r.kind().equals(kind) && r.id().equals(id));
            flagValues.remove(kind + ":" + id);
            CorePlugin.print("console", "region: removed " + kind + ":" + id);
        } else if (what.equals("flag") && args.size() == 5 && List.of("allow", "deny", "unset").contains(args.get(4))) {
            Map<String, Boolean> values = flagValues.computeIfAbsent(kind + ":" + id, k -> new ConcurrentHashMap<>());
            if (args.get(4).equals("unset")) values.remove(args.get(3));
            else values.put(args.get(3), args.get(4).equals("allow"));
            CorePlugin.print("console", "region: " + kind + ":" + id + " " + args.get(3) + " " + args.get(4));
        } else if (what.equals("list")) {
            regions.forEach(r -> CorePlugin.print("console", "region: " + r.key() + " " + r.world() + " " + r.x1() + " " + r.z1()
                    + " " + r.x2() + " " + r.z2() + " " + r.attributes() + " " + flagValues.getOrDefault(r.key(), Map.of())));
            flagLabels.forEach((flag, label) -> CorePlugin.print("console", "region: flag " + flag + ": " + CoreLang.plainText(label)));
        } else {
            CorePlugin.print("console", "region: usage region add <kind> <id> <world> <x1> <z1> <x2> <z2> [attr=value...]"
                    + " | remove <kind> <id> | flag <kind> <id> <flag> allow|deny|unset | list");
        }
    }

    private static String cityId(String kind, String id) {
        if (!kind.equals("city")) return id;
        try {
            UUID.fromString(id.contains("@") ? id.substring(0, id.indexOf('@')) : id);
            return id;
        } catch (IllegalArgumentException name) {
            return UUID.nameUUIDFromBytes(("city:" + id).getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    /** A party of Core. */
    private record Party(UUID id, String name) implements API.Party {}

    @Override public boolean available() { return true; }

    @Override public Optional<API.Party> partyOf(UUID player) { return Optional.ofNullable(members.get(player)); }

    /** Console verb: {@code party join <party> <player>}, {@code party leave <player>}, {@code party list}. */
    void party(List<String> args) {
        Player player = args.size() > 1 ? Bukkit.getPlayerExact(args.get(args.size() - 1)) : null;
        if (args.size() == 3 && args.get(0).equals("join") && player != null) {
            Party party = parties.computeIfAbsent(args.get(1).toLowerCase(Locale.ROOT), n -> new Party(UUID.randomUUID(), args.get(1)));
            members.put(player.getUniqueId(), party);
            CorePlugin.print("console", "party: " + player.getName() + " joined " + party.name());
        } else if (args.size() == 2 && args.get(0).equals("leave") && player != null) {
            Party left = members.remove(player.getUniqueId());
            CorePlugin.print("console", "party: " + player.getName() + (left == null ? " is in no party" : " left " + left.name()));
        } else if (args.size() == 1 && args.get(0).equals("list")) {
            parties.values().forEach(p -> CorePlugin.print("console", "party: " + p.name() + ": " + String.join(", ",
                    members.entrySet().stream().filter(e -> e.getValue() == p).map(e -> Bukkit.getOfflinePlayer(e.getKey()).getName()).toList())));
        } else {
            CorePlugin.print("console", "party: usage party join <party> <online player> | leave <online player> | list");
        }
    }
}
