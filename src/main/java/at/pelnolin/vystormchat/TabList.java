/*
 * Drives the tab list from a periodic tick. Each tick switches it on or tears it down with the
 * TABLIST feature, pumps TabNetwork so remote players land in the shared TabRoster, and, when
 * something changed or the cadence comes round, builds a TabPlan from local and remote entries.
 * Local list names and orders from the plan are pushed only when they differ from the caches
 * listNames, orders and headerFooter; fake entries for remote players go to TabSync per viewer.
 * Header and footer are rendered per viewer from templates with placeholders. Join, quit and
 * world-change handlers drop per-player cache entries and set dirty so the next tick redraws.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

/**
 * Cross-network tab list.
 *
 * Each server announces the players on it (name, group, world, ping) and mirrors what
 * the others announce: remote players appear as list entries where the server supports
 * it, otherwise the footer lists them. Header and footer are rendered per viewer, in the
 * viewer's language.
 */
final class TabList implements Listener {

    private final ChatPlugin plugin;
    private final TabNetwork network;
    private final TabRoster roster = new TabRoster();
    private final Supplier<FakeEntries> fakeSource;
    /**
     * Looked up once by reflection and null when the server has no such method; order() and the
     * plan's ordered flag both check it.
     */
    private final java.lang.reflect.Method orderSetter;

    /**
     * Replaced on each activate, and sync is rebuilt around the same instance so the two always
     * agree.
     */
    private FakeEntries fakes = FakeEntries.NONE;
    private TabSync sync = new TabSync(FakeEntries.NONE);
    /**
     * Volatile and swapped whole by configure; render and label read it once into a local so one
     * pass uses one config.
     */
    private volatile TabConfig config = TabConfig.defaults();
    private boolean active;
    /**
     * Forces a render on the next tick regardless of the cadence; set by config changes, roster
     * changes and player events.
     */
    private boolean dirty;
    private boolean loggedFallback;
    private long cycle;

    /** What we last pushed per player, so unchanged values are not resent. */
    private final Map<UUID, Component> listNames = new HashMap<>();
    private final Map<UUID, Integer> orders = new HashMap<>();
    private final Map<UUID, List<Component>> headerFooter = new HashMap<>();

    TabList(ChatPlugin plugin, TabNetwork.Link link, Supplier<FakeEntries> fakeSource) {
        this.plugin = plugin;
        this.network = new TabNetwork(link, roster);
        this.fakeSource = fakeSource;
        java.lang.reflect.Method setter = null;
        try {
            // A server without the method throws NoSuchMethodException, which is caught and leaves
            // the setter null.
            setter = Player.class.getMethod("setPlayerListOrder", int.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // No list ordering on this server; order() then does nothing.
        }
        orderSetter = setter;
    }

    /** Applies the tab list config and marks the view for a redraw. */
    void configure(ConfigurationSection section) {
        config = TabConfig.parse(section);
        // Network limits apply right away; layout changes show at the next tick because dirty is
        // set.
        network.limits(config.ttlSeconds(), config.maxPerServer());
        dirty = true;
    }

    private boolean on(Settings.Feature feature) {
        ChatService service = plugin.service();
        return service != null && service.settings().active(feature);
    }

    boolean running() {
        return active;
    }

    void tick() {
        if (!on(Settings.Feature.TABLIST)) {
            // When the feature is switched off while running, teardown restores vanilla once;
            // later ticks return here at once because active is false.
            if (active) {
                teardown();
            }
            return;
        }
        if (!active) {
            activate();
        }
        boolean networkOn = on(Settings.Feature.TABLIST_NETWORK);
        if (networkOn) {
            // start returns at once when already subscribed, so calling it every tick subscribes
            // only once.
            network.start();
            if (network.pump(System.currentTimeMillis(), publishable())) {
                dirty = true;
            }
        } else if (network.subscribed() || !roster.isEmpty()) {
            network.stop();
            dirty = true;
        }
        // updateTicks 40 gives a render every 4th tick; any value below 20 gives 1, a render every
        // tick.
        int every = Math.max(1, config.updateTicks() / 10);
        // The counter advances on every tick, even when dirty forces the render.
        if ((++cycle % every != 0) && !dirty) {
            return;
        }
        dirty = false;
        // Failures are logged rather than thrown out of the tick; dirty is already cleared, so a
        // failed pass is retried only at the next cadence or change.
        try {
            render();
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().log(java.util.logging.Level.WARNING, "Tab list update failed", failure);
        }
    }

    private void activate() {
        active = true;
        // A null supplier or a supplier returning null both fall back to NONE.
        FakeEntries source = fakeSource == null ? FakeEntries.NONE : fakeSource.get();
        fakes = source == null ? FakeEntries.NONE : source;
        sync = new TabSync(fakes);
        // Empty caches make the first render push every name, order and header.
        listNames.clear();
        orders.clear();
        headerFooter.clear();
        dirty = true;
    }

    /** Restores every online player to vanilla and empties our entries. */
    void teardown() {
        if (!active) {
            return;
        }
        active = false;
        network.stop();
        // Only values recorded in the caches are reset, so players we never touched are left
        // alone.
        for (Player player : Bukkit.getOnlinePlayers()) {
            sync.clear(player);
            if (listNames.containsKey(player.getUniqueId())) {
                // Null hands the name back to default rendering; order 0 resets the position.
                listName(player, null);
            }
            if (orders.containsKey(player.getUniqueId())) {
                order(player, 0);
            }
            if (headerFooter.containsKey(player.getUniqueId())) {
                headerFooter(player, Component.empty(),
                        Component.empty());
            }
        }
        listNames.clear();
        orders.clear();
        headerFooter.clear();
    }

    void stop() {
        teardown();
    }

    private String localServer() {
        // Name priority: the link's name, then the configured server name, then the Bukkit
        // server's name.
        String name = network.serverName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return config.serverName().isEmpty() ? Bukkit.getServer().getName() : config.serverName();
    }

    /** Label of a server, honouring this server's configured display name. */
    private String label(String id) {
        TabConfig now = config;
        // The configured display name labels this server only when serverNames has no explicit
        // entry for its lowercased id.
        if (id.equalsIgnoreCase(localServer()) && !now.serverName().isEmpty()
                && !now.serverNames().containsKey(id.toLowerCase(Locale.ROOT))) {
            return now.serverName();
        }
        return now.serverLabel(id);
    }

    private static boolean vanished(Player player) {
        try {
            // Any true "vanished" metadata value counts as hidden.
            for (MetadataValue value : player.getMetadata("vanished")) {
                if (value.asBoolean()) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static int ping(Player player) {
        try {
            // Servers without getPing throw LinkageError, and 0 is reported instead.
            return player.getPing();
        } catch (RuntimeException | LinkageError unsupported) {
            return 0;
        }
    }

    private List<TabEntry> locals(boolean hideVanished) {
        List<TabEntry> out = new ArrayList<>();
        States states = plugin.states();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (hideVanished && vanished(player)) {
                continue;
            }
            // Players with no state get empty group, prefix and suffix; the server is left empty
            // on every local entry.
            PlayerState state = states == null ? null : states.get(player.getUniqueId());
            out.add(new TabEntry(player.getUniqueId(), player.getName(),
                    state == null ? "" : state.group(),
                    state == null ? "" : state.prefix(),
                    state == null ? "" : state.suffix(),
                    "", player.getWorld().getName(), ping(player), false));
        }
        return out;
    }

    /**
     * What other servers may see of us: vanished players are left out and ping is
     * rounded down to steps of 25.
     */
    private List<TabEntry> publishable() {
        List<TabEntry> out = new ArrayList<>();
        for (TabEntry entry : locals(true)) {
            // Ping 137 becomes 137 / 25 * 25 = 125 by integer division.
            out.add(new TabEntry(entry.id(), entry.name(), entry.group(), entry.prefix(),
                    entry.suffix(), "", entry.world(), entry.ping() / 25 * 25, false));
        }
        return out;
    }

    private void render() {
        TabConfig now = config;
        boolean names = on(Settings.Feature.TABLIST_NAMES);
        boolean header = on(Settings.Feature.TABLIST_HEADER);
        boolean networkOn = on(Settings.Feature.TABLIST_NETWORK);
        boolean sections = on(Settings.Feature.TABLIST_SECTIONS);
        // Fake entries are used only when the source can add them and either the network or
        // sections are on; otherwise every viewer's fakes are cleared.
        boolean usable = fakes.available() && (networkOn || sections);
        // List ordering needs both the fake source's support and the reflected setter.
        boolean ordered = fakes.ordered() && orderSetter != null;

        TabPlan.Plan plan = TabPlan.build(new TabPlan.Input(
                locals(false), networkOn ? roster.players() : List.of(),
                localServer(), now, this::label, names, sections, ordered, usable));

        // Logged once per instance, however often the fallback is used.
        if (networkOn && !fakes.available() && !loggedFallback) {
            loggedFallback = true;
            plugin.getLogger().info("Tab list: this server cannot add entries to the player list;"
                    + " other servers are listed in the footer instead.");
        }

        Map<UUID, Player> online = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.put(player.getUniqueId(), player);
        }

        // Push list names and orders of local players that changed since last time.
        for (TabPlan.Local local : plan.locals()) {
            Player player = online.get(local.id());
            if (player == null) {
                continue;
            }
            // A null name or a negative order means the plan sets none; Component equality against
            // the cache skips resending unchanged values.
            if (local.name() != null && !local.name().equals(listNames.get(local.id()))) {
                listName(player, local.name());
                listNames.put(local.id(), local.name());
            }
            if (local.order() >= 0 && !Integer.valueOf(local.order()).equals(orders.get(local.id()))) {
                order(player, local.order());
                orders.put(local.id(), local.order());
            }
        }

        // Resets every cached name, including ids no longer online, whose cache entries are just
        // dropped.
        if (!names) {
            // Names are off: hand local entries back to vanilla rendering.
            for (UUID id : List.copyOf(listNames.keySet())) {
                Player player = online.get(id);
                if (player != null) {
                    listName(player, null);
                }
                listNames.remove(id);
            }
        }

        for (Player viewer : online.values()) {
            if (usable) {
                sync.apply(viewer, plan.fakes());
            } else {
                sync.clear(viewer);
            }
            if (header) {
                drawHeader(viewer, now, plan);
            } else if (headerFooter.remove(viewer.getUniqueId()) != null) {
                headerFooter(viewer, Component.empty(),
                        Component.empty());
            }
        }
    }

    private void drawHeader(Player viewer, TabConfig now, TabPlan.Plan plan) {
        String language = plugin.lang().language(viewer);
        Component top =
                template(viewer, language, now.header(), "tablist.header", now, plan, false);
        Component bottom =
                template(viewer, language, now.footer(), "tablist.footer", now, plan, true);
        List<Component> pair = List.of(top, bottom);
        // The pair is compared with what was last sent, so an unchanged header and footer is not
        // resent.
        if (pair.equals(headerFooter.get(viewer.getUniqueId()))) {
            return;
        }
        headerFooter.put(viewer.getUniqueId(), pair);
        headerFooter(viewer, top, bottom);
    }

    private Component template(Player viewer, String language,
                                                        List<String> lines, String key,
                                                        TabConfig now, TabPlan.Plan plan,
                                                        boolean footer) {
        // Empty configured lines fall back to the language bundle template, converted from braces
        // to tags.
        String text = lines.isEmpty()
                ? tags(plugin.lang().raw(language, key))
                : String.join("\n", lines);
        Settings settings = plugin.service().settings();
        // Null when the PlaceholderAPI setting is off or the hook is missing, so no external
        // placeholders are resolved.
        Function<String, String> papi = settings.placeholderApi && plugin.hooks().papi()
                ? token -> plugin.hooks().placeholder(viewer, token) : null;
        int local = Bukkit.getOnlinePlayers().size();
        int remote = roster.players().size();
        boolean listed = on(Settings.Feature.TABLIST_NETWORK) && !fakes.available();
        // When connected the count is never below what this server sees: link reports 12, local 5
        // and remote 9 give 14. Disconnected, only local players count.
        int everyone = network.connected()
                ? Math.max(network.networkPlayers(), local + remote) : local;
        Component networkList = networkList(language, now);
        Component result = Formats.render(text, papi,
                settings::trustedPlaceholder,
                Placeholder.unparsed("server", label(localServer())),
                Placeholder.unparsed("online", Integer.toString(local)),
                Placeholder.unparsed("max", Integer.toString(Bukkit.getMaxPlayers())),
                Placeholder.unparsed("network_online", Integer.toString(everyone)),
                Placeholder.unparsed("servers", Integer.toString(1 + network.others().size())),
                Placeholder.unparsed("world", viewer.getWorld().getName()),
                Placeholder.unparsed("world_online", Integer.toString(viewer.getWorld().getPlayers().size())),
                Placeholder.unparsed("player", viewer.getName()),
                Placeholder.component("ping", TabText.ping(ping(viewer))),
                Placeholder.component("tps", TabText.tps(tps())),
                Placeholder.component("network_list", networkList));
        // The list is appended to the footer only in footer mode (network on, no fake entries),
        // when the template does not place it already and there is at least one remote player.
        if (footer && listed && !text.contains("<network_list>") && remote > 0) {
            result = result.append(Component.newline()).append(networkList);
        }
        return result;
    }

    /** One line per remote server, listing at most eight player names. */
    private Component networkList(String language, TabConfig now) {
        Map<String, List<String>> byServer = TabLayout.namesByServer(roster.players());
        List<Component> lines = new ArrayList<>();
        String line = tags(plugin.lang().raw(language, "tablist.network-line"));
        for (var server : byServer.entrySet()) {
            List<String> names = server.getValue();
            // Ten names show the first eight followed by " +2"; eight or fewer show all with no
            // suffix.
            String shown = String.join(", ",
                    names.subList(0, Math.min(names.size(), 8)))
                    + (names.size() > 8 ? " +" + (names.size() - 8) : "");
            lines.add(Formats.render(line, null,
                    Placeholder.unparsed("server", now.serverLabel(server.getKey())),
                    Placeholder.unparsed("count", Integer.toString(names.size())),
                    Placeholder.unparsed("players", shown)));
        }
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    /** Turns {@code {placeholder}} tokens of the bundled templates into MiniMessage tags. */
    static String tags(String text) {
        // "{online}" becomes "<online>"; only lowercase letters and underscores match, so other
        // braces stay as they are.
        return text.replaceAll("\\{([a-z_]+)}", "<$1>");
    }

    private static double tps() {
        try {
            // Servers without getTPS throw, and NaN is handed to TabText.tps instead.
            return Bukkit.getTPS()[0];
        } catch (RuntimeException | LinkageError unsupported) {
            return Double.NaN;
        }
    }

    private void listName(Player player, Component name) {
        try {
            // A missing Adventure method throws LinkageError, and the name is sent as a legacy
            // string instead.
            player.playerListName(name);
        } catch (LinkageError spigot) {
            player.setPlayerListName(name == null ? null : plugin.core().compat().platform().legacy(name));
        }
    }

    private void order(Player player, int order) {
        if (orderSetter == null) {
            return;
        }
        try {
            // Invocation errors are swallowed, so one failing player does not stop the render
            // loop.
            orderSetter.invoke(player, order);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Ordering is best effort.
        }
    }

    private void headerFooter(Player player,
                              Component header,
                              Component footer) {
        try {
            // Same fallback as listName: legacy strings when the Adventure method is missing.
            player.sendPlayerListHeaderAndFooter(header, footer);
        } catch (LinkageError spigot) {
            var platform = plugin.core().compat().platform();
            player.setPlayerListHeaderFooter(platform.legacy(header), platform.legacy(footer));
        }
    }

    // -- events ------------------------------------------------------------------

    @EventHandler
    public void join(PlayerJoinEvent event) {
        // Fake-entry state for this id is forgotten and the cached header dropped, so the fresh
        // client gets everything again.
        sync.forget(event.getPlayer().getUniqueId());
        headerFooter.remove(event.getPlayer().getUniqueId());
        dirty = true;
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // All per-player cache entries go, so a rejoin starts from nothing.
        UUID id = event.getPlayer().getUniqueId();
        sync.forget(id);
        listNames.remove(id);
        orders.remove(id);
        headerFooter.remove(id);
        dirty = true;
    }

    @EventHandler
    public void world(PlayerChangedWorldEvent event) {
        // A world change moves the player between world sections and changes world placeholders,
        // so a redraw is needed.
        dirty = true;
    }
}
