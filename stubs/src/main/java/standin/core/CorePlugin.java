/*
 * Stand-in for the Vystorm Core plugin (name vystorm_core): publishes CoreApi.api() with the
 * services plugins call: language files, commands, task groups, atomic files, dialogs, panels,
 * menus, dock and HUD, settings, placeholders, event stages, areas, parties, chat helpers, the
 * trade channel and the server network. Capabilities can be withheld with
 * --core-without=a,b (e.g. panels, hud-dock); the network starts with --network-port and/or
 * --network-peers (see CoreNetwork).
 */
package standin.core;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.areaHandler.AreaInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._uiMethods.settings.SettingsInterface;
import Vystorm.vystorm_core.chat.ChannelChatEvent;
import Vystorm.vystorm_core.chat.ChatChannels;
import Vystorm.vystorm_core.compat.InventoryCompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import standin.server.StandInServer;

/** The Core stand-in plugin and its API facade. */
public final class CorePlugin extends JavaPlugin implements API, Listener, AtomicFilesInterface {
    private static final Set<String> CAPABILITIES =
            Set.of("area-flags", "hud-window", "hud-dock", "placeholder-rankings", "panels");
    private final Set<String> without = new HashSet<>();
    private final CoreLangs langs = new CoreLangs();
    private final CoreCommands commands = new CoreCommands();
    private final CoreDialogs dialogs = new CoreDialogs();
    private final CorePanels panels = new CorePanels();
    private final CoreData data = new CoreData();
    private CoreScreens screens;
    private CoreSettings settings;
    private CoreNetwork network;
    /** Event stage handlers: type, whether cancelled events count, handler. */
    private record Stage(Plugin owner, Class<?> type, boolean cancelled, Consumer<Event> handler) {}
    private final List<Stage> stages = new CopyOnWriteArrayList<>();
    private final Map<String, java.util.UUID> names = new ConcurrentHashMap<>();
    private YamlConfiguration known;

    /** A plugin's id: its lower-case name. */
    static String id(Plugin plugin) { return plugin.getName().toLowerCase(Locale.ROOT); }

    static void print(String receiver, String text) { StandInServer.print(receiver, text); }

    static void print(CommandSender to, String text) { print(to instanceof Player p ? p.getName() : "console", text); }

    /** Whether a capability was withheld with --core-without. */
    boolean without(String capability) { return without.contains(capability); }

    @Override
    public void onEnable() {
        StandInServer server = StandInServer.current();
        without.addAll(Arrays.asList(server.option("core-without", "").split(",")));
        screens = new CoreScreens(this, panels);
        settings = new CoreSettings(this);
        known = YamlConfiguration.loadConfiguration(getDataFolder().toPath().resolve("names.yml").toFile());
        known.getKeys(false).forEach(name -> names.put(name, java.util.UUID.fromString(known.getString(name))));
        Set<String> offered = new HashSet<>(CAPABILITIES);
        String port = server.option("network-port", null), peers = server.option("network-peers", null);
        if (port != null || peers != null) {
            try {
                network = new CoreNetwork(server.option("network-name", "server"), port == null ? 0 : Integer.parseInt(port),
                        peers == null ? List.of() : Arrays.stream(peers.split(",")).map(p -> Integer.parseInt(p.trim())).toList());
                offered.add("network");
                getServer().getScheduler().runTaskTimer(this, () -> network.players(getServer().getOnlinePlayers().size()), 20, 20);
            } catch (IOException | RuntimeException failed) {
                getLogger().warning("Network not started: " + failed);
            }
        }
        offered.removeAll(without);
        getServer().getPluginManager().registerEvents(this, this);
        CoreCommands.plain(this, "vmenu", "", screens::vmenu);
        CoreCommands.plain(this, "vplayer", "", screens::vplayer);
        CoreCommands.plain(this, "vhub", "", screens::vhub);
        CoreCommands.plain(this, "vsettings", "", settings::command);
        CoreCommands.plain(this, "vconfig", "vystorm.config", settings::editor);
        verb(server, "dialog", dialogs::verb);
        verb(server, "panel", panels::verb);
        verb(server, "region", data::region);
        verb(server, "party", data::party);
        verb(server, "placeholder", data::placeholder);
        verb(server, "ranking", data::ranking);
        verb(server, "trade", this::trade);
        verb(server, "network", args -> {
            if (network == null) print("console", "network: off (start with --network-port / --network-peers)");
            else network.status();
        });
        CoreApi.install(this, network, offered);
    }

    private static void verb(StandInServer server, String word, Consumer<List<String>> handler) {
        server.verb(word, (s, args) -> handler.accept(CoreCommands.words(args)));
    }

    @Override
    public void onDisable() {
        CoreApi.install(null, null, Set.of());
        if (network != null) network.close();
        CoreLang.BY_PLUGIN.clear();
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.getUniqueId().equals(names.put(player.getName().toLowerCase(Locale.ROOT), player.getUniqueId()))) return;
        known.set(player.getName().toLowerCase(Locale.ROOT), player.getUniqueId().toString());
        try {
            write(getDataFolder().toPath().resolve("names.yml"), known);
        } catch (IOException failed) {
            getLogger().warning("names.yml not saved: " + failed.getMessage());
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        java.util.UUID id = event.getPlayer().getUniqueId();
        dialogs.forget(id);
        panels.forget(id);
        screens.forget(id);
        settings.forget(id);
    }

    /** Event stages: runs after the listeners of every priority below it. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void observe(Event event) {
        boolean cancelled = event instanceof Cancellable c && c.isCancelled();
        for (Stage stage : stages) {
            if (stage.type.isInstance(event) && stage.owner.isEnabled() && (stage.cancelled || !cancelled)) {
                stage.handler.accept(event);
            }
        }
    }

    /** Console verb: {@code trade <player> <message>}, a line in Core's trade channel. */
    private void trade(List<String> args) {
        Player player = args.size() < 2 ? null : Bukkit.getPlayerExact(args.get(0));
        if (player == null) {
            print("console", "trade: usage trade <online player> <message>");
            return;
        }
        Component message = Component.text(String.join(" ", args.subList(1, args.size())));
        ChannelChatEvent event = new ChannelChatEvent(player, ChatChannels.Channel.TRADE, message);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Component line = Component.text("[Trade] ", NamedTextColor.GOLD).append(Component.text(player.getName() + ": "))
                .append(message);
        getServer().getOnlinePlayers().forEach(p -> p.sendMessage(line));
        getServer().getConsoleSender().sendMessage(line);
    }

    // ----- API -----

    @Override public Compat compat() { return compat; }
    @Override public LangService lang() { return langs; }
    @Override public Tasks tasks() { return Group::new; }
    @Override public Data data() { return () -> this; }
    @Override public SettingsInterface settings() { return settings; }
    @Override public PlaceholderInterface placeholders() { return data; }
    @Override public Commands command() { return commands; }
    @Override public Gui gui() { return screens; }
    @Override public DialogInterface dialogs() { return dialogs; }
    @Override public AreaInterface area() { return data; }
    @Override public Parties parties() { return data; }
    @Override public void registerTutorial(Plugin owner) { screens.tutorial(owner); }

    @Override
    public Messages message() {
        return new Messages() {
            /** The stand-in prints plain text and has no client chat tabs to mark a line for. */
            @Override public ChatChannels channels() { return (channel, line) -> line; }

            @Override
            public ChatHelpers chat() {
                return at -> Component.text("[" + at.getWorld().getName() + " " + at.getBlockX() + ", " + at.getBlockY()
                        + ", " + at.getBlockZ() + "]", NamedTextColor.AQUA);
            }
        };
    }

    @Override
    public Priority priority() {
        return () -> new Stages() {
            @Override
            public <T extends Event> void handle(Plugin owner, Class<T> type, EventStage stage, Consumer<T> handler) {
                handle(owner, type, stage, false, handler);
            }

            @Override
            public <T extends Event> void handle(Plugin owner, Class<T> type, EventStage stage, boolean cancelled, Consumer<T> handler) {
                stages.add(new Stage(owner, type, cancelled, event -> handler.accept(type.cast(event))));
            }
        };
    }

    /** Language files, one per plugin. */
    private static final class CoreLangs implements LangService {
        @Override
        public CoreLang register(Plugin owner) {
            return CoreLang.BY_PLUGIN.computeIfAbsent(id(owner), id -> new CoreLang((JavaPlugin) owner));
        }
    }

    /** A plugin's task group. */
    private final class Group implements TaskGroup {
        private final Plugin owner;
        private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();

        Group(Plugin owner, String name) { this.owner = owner; }

        @Override public void timer(long delay, long period, Runnable task) { tasks.add(getServer().getScheduler().runTaskTimer(owner, task, delay, period)); }
        @Override public void asyncTimer(long delay, long period, Runnable task) { tasks.add(getServer().getScheduler().runTaskTimerAsynchronously(owner, task, delay, period)); }
        @Override public void later(long delay, Runnable task) { tasks.add(getServer().getScheduler().runTaskLater(owner, task, delay)); }
        @Override public void async(Runnable task) { tasks.add(getServer().getScheduler().runTaskAsynchronously(owner, task)); }

        @Override
        public void now(Runnable task) {
            if (Bukkit.isPrimaryThread()) task.run();
            else tasks.add(getServer().getScheduler().runTask(owner, task));
        }

        @Override
        public void close() {
            tasks.forEach(BukkitTask::cancel);
            tasks.clear();
        }
    }

    // ----- atomic files -----

    @Override
    public void write(Path file, byte[] content) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path temp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
        try {
            Files.write(temp, content);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    @Override
    public void write(Path file, YamlConfiguration yaml) throws IOException {
        write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    // ----- compat -----

    PlatformCompatInterface platform() { return platform; }

    private final PlatformCompatInterface platform = new PlatformCompatInterface() {
        @Override public void sendMessage(CommandSender to, Component message) { to.sendMessage(message); }
        @Override public void playSound(Player player, Sound sound) { player.playSound(sound); }
        @Override public String legacy(Component component) { return LegacyComponentSerializer.legacySection().serialize(component); }
        @Override public CommandMap getCommandMap() { return getServer().getCommandMap(); }

        @Override
        public OfflinePlayer getOfflinePlayerIfCached(String name) {
            Player online = Bukkit.getPlayerExact(name);
            java.util.UUID id = names.get(name.toLowerCase(Locale.ROOT));
            return online != null ? online : id == null ? null : Bukkit.getOfflinePlayer(id);
        }

        @Override public Component displayName(Player player) { return player.displayName(); }

        @Override
        public Component displayName(ItemStack item) {
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.displayName() != null) return meta.displayName();
            String[] words = item.getType().name().toLowerCase(Locale.ROOT).split("_");
            StringBuilder name = new StringBuilder();
            for (String word : words) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            return Component.text(name.toString());
        }

        @Override public void displayName(ItemMeta meta, Component name) { meta.displayName(name); }
        @Override public List<Component> lore(ItemMeta meta) { return meta.lore(); }
        @Override public void lore(ItemMeta meta, List<Component> lines) { meta.lore(lines); }

        @Override
        public void editMeta(ItemStack item, Consumer<ItemMeta> edit) { editMeta(item, ItemMeta.class, edit); }

        @Override
        public <M extends ItemMeta> void editMeta(ItemStack item, Class<M> type, Consumer<M> edit) {
            ItemMeta meta = item.getItemMeta();
            if (!type.isInstance(meta)) return;
            edit.accept(type.cast(meta));
            item.setItemMeta(meta);
        }

        @Override public Inventory createInventory(InventoryHolder holder, int size, Component title) { return Bukkit.createInventory(holder, size, title); }
        @Override public void text(TextDisplay display, Component text) { display.text(text); }
    };

    private final Compat compat = new Compat() {
        @Override public PlatformCompatInterface platform() { return platform; }
        /** Dialogs are printed as text and answered from the console. */
        @Override public ServerInfo server() { return () -> true; }
        @Override public InventoryCompatInterface inventory() { return view -> view.getTopInventory(); }
    };
}
