/*
 * Builds and owns every chat component for one plugin load and routes player and staff actions
 * between them. onEnable creates the stores, services and listeners in a fixed order and calls
 * load to apply config.yml. It then registers listeners, timers, commands, menus and settings.
 * onDisable tears these down and flushes the stores. load and reload can run again later: they
 * re-read the config and reconfigure the components that already exist. A last-good copy of the
 * config and a chat-only recovery config keep chat in a held state when the file cannot be read.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core._uiMethods.settings.Setting;
import Vystorm.vystorm_core._uiMethods.settings.SettingPolicy;
import Vystorm.vystorm_core._uiMethods.settings.SettingsInterface;
import Vystorm.vystorm_core._uiMethods.settings.SettingsRegistry;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** All wired-together state of the plugin. */
final class ChatPlugin {

    /**
     * The host plugin that every Bukkit call below is delegated to; it is set once in the
     * constructor and never changes.
     */
    private final JavaPlugin owner;
    /**
     * Non-null only after load installed a backup or a chat-only fallback because readConfig
     * refused the file; readConfig clears it again on the next successful read.
     */
    private YamlConfiguration recoveredConfig;
    ChatPlugin(JavaPlugin owner) { this.owner = owner; }
    JavaPlugin owner() { return owner; }
    Server getServer() { return owner.getServer(); }
    Logger getLogger() { return owner.getLogger(); }
    File getDataFolder() { return owner.getDataFolder(); }
    /**
     * While a recovered copy is installed, every reader gets it, from Settings to the tab list and
     * HUD sections, so none of them sees the broken file's content.
     */
    FileConfiguration getConfig() {
        return recoveredConfig == null ? owner.getConfig() : recoveredConfig;
    }
    void reloadConfig() { owner.reloadConfig(); }
    void saveConfig() { owner.saveConfig(); }
    boolean isEnabled() { return owner.isEnabled(); }

    /**
     * Assigned in onEnable and not cleared in onDisable, so after a disable it still points at the
     * last enabled instance.
     */
    private static ChatPlugin instance;
    /** Optional feature switches captured once per load. */
    private ChatFlags flags = ChatFlags.NONE;
    /** The plugin's scheduled tasks. */
    private TaskGroup tasks;

    /**
     * Static access for code that holds no reference; null before the first onEnable.
     */
    static ChatPlugin instance() { return instance; }

    ChatFlags flags() { return flags; }
    /**
     * Null until onEnable obtains it; applyRankings returns early while it is still null.
     */
    private API core;

    /** The minimum CoreApi this build is written against. */
    static final String MIN_CORE = "0.65.0";

    /** The shared core facade, set in {@link #onEnable}. */
    API core() { return core; }

    /**
     * Volatile because onMain reads it from other threads to refuse work. It is set true only
     * after load and the chat log are running, before any listener is registered, and set false as
     * the first step of onDisable.
     */
    private volatile boolean enabled;
    /**
     * True once any configuration, verified or recovered, has been applied; from then on a broken
     * file on reload keeps the running settings instead of falling back.
     */
    private boolean configLoaded;
    /**
     * Set by recoveryConfig only when even the backup cannot be loaded, and cleared by the next
     * load whose file passed the check.
     */
    private volatile boolean recoveryRequired;

    /**
     * The order matters: stores and services must exist before load configures them, load must run
     * before anything reads service.settings(), and listeners and timers are added only after
     * enabled is true.
     */
    void onEnable() {
        // orElseThrow fails the whole enable when Core has not published its API.
        core = CoreApi.api().orElseThrow();
        // Published before anything else is built, so a static caller during enable can see an
        // instance whose fields are still null.
        instance = this;
        if (!core.compat().server().hasDialogs()) getLogger().info(
                "Native dialogs unavailable; chat prompts are used for messages, ignores and moderation.");
        // Writes the bundled config.yml only when none exists yet, so readConfig below always
        // finds a file to check.
        owner.saveDefaultConfig();
        lang = core.lang().register(owner);
        tasks = core.tasks().of(owner, "chat");
        // One daemon thread handles the mute and message-count store work in submission order; as
        // a daemon it cannot keep the JVM alive, and onDisable gives it up to five seconds to
        // finish.
        io = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "VystormChat-io");
            thread.setDaemon(true);
            return thread;
        });

        hooks = new Hooks(owner, core);
        states = new States(hooks, core);
        // Profiles are kept under a players directory in the data folder; mutes, message counts
        // and reports each use their own YAML file beside config.yml.
        profiles = new ProfileStore(getDataFolder().toPath().resolve("players"), getLogger(), core.data().files());
        mutes = new MuteStore(getDataFolder().toPath().resolve("mutes.yml"), getLogger(), io, core.data().files());
        // Mutes and message counts are loaded here, before load and before any player is joined,
        // so join and the moderation commands find them populated.
        mutes.load();
        messageCounts = new MessageCounts(getDataFolder().toPath().resolve("message-counts.yml"), getLogger(), io,
                core.data().files());
        messageCounts.load();
        chatLog = new ChatLog(getDataFolder().toPath().resolve("logs"), getLogger(), ZoneId.systemDefault());

        // Built after the stores, because ChatService receives this instance and reaches the
        // stores through the accessors below.
        service = new ChatService(this);
        messages = new PrivateMessages(this);
        showcase = new Showcase();
        menu = new ChatMenu(this);
        reports = new Reports(this, new ReportStore(getDataFolder().toPath().resolve("reports.yml"), getLogger(),
                core.data().files()));
        announcements = new Announcements(this, getDataFolder().toPath().resolve("announcements.yml"));
        DiscordRest.userAgent = "DiscordBot (https://chat-plugin.example, " + owner.getDescription().getVersion()
                + ") VystormChat";
        discordEvents = new DiscordEvents(this);
        // The bridge gets JDK-based REST and gateway clients, a ten-second REST timeout and the
        // wall clock; its settings arrive later, when load calls discord.configure. The system
        // properties vystormchat.discord.api and vystormchat.discord.gateway point it at a local
        // Discord stand-in (and let loopback webhooks through); unset, it talks to Discord.
        String discordApi = System.getProperty("vystormchat.discord.api");
        String discordGateway = System.getProperty("vystormchat.discord.gateway");
        DiscordConfig.allowLocalForTests = discordApi != null;
        discord = new DiscordBridge(discordEvents, DiscordRest.jdk(Duration.ofSeconds(10)),
                DiscordGateway.jdk(), System::currentTimeMillis,
                discordApi == null ? null : java.net.URI.create(discordApi),
                discordGateway == null ? null : java.net.URI.create(discordGateway));
        // load is the first point where service.settings() holds values; registerTutorial,
        // restoreSlowMode and the later registrations all depend on it.
        load();
        registerTutorial();
        restoreSlowMode();
        // Started only after load configured its size and retention limits.
        chatLog.start();
        enabled = true;

        Server server = getServer();
        PluginManager pm = server.getPluginManager();
        pm.registerEvents(new ChatListener(this), owner);
        try {
            // Probes for Paper's async chat event without initialising the class. If it exists,
            // the Paper listener is used; otherwise the Bukkit listener is used. Either way
            // exactly one chat listener is registered.
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent", false, getClass().getClassLoader());
            PaperChatListener paper = new PaperChatListener(this);
            paper.observeAcceptance();
            pm.registerEvents(paper, owner);
        } catch (ClassNotFoundException paperOnly) {
            pm.registerEvents(new BukkitChatListener(this), owner);
        }
        pm.registerEvents(new Menu.Clicks(owner, core.compat().inventory()), owner);
        bubbles = new SpeechBubbles(this);
        pm.registerEvents(bubbles, owner);
        // The tab list receives a supplier; when NmsFakeEntries.create returns null,
        // FakeEntries.NONE is used instead.
        tabList = new TabList(this, new CoreLink(), () -> {
            NmsFakeEntries nms = NmsFakeEntries.create(getLogger());
            return nms == null ? FakeEntries.NONE : nms;
        });
        pm.registerEvents(tabList, owner);
        // The tab list, history, HUD, tabs and network relay did not exist during the load above,
        // so each one is configured here once. Later loads configure them again through the
        // null-checked calls in load.
        tabList.configure(getConfig().getConfigurationSection("tablist"));
        // Start delays of 40, 41 and 45 ticks with periods of 10, 5 and 20 ticks. At the normal 20
        // ticks per second, the HUD ticks four times a second and the chat tabs once a second.
        tasks.timer(40L, 10L, tabList::tick);
        history = new ChatHistory();
        history.size(getConfig().getInt("chat-history.size", 100));
        hud = new ChatHud(this);
        hud.configure(getConfig().getConfigurationSection("chat-hud"));
        tasks.timer(41L, 5L, hud::tick);
        tabs = new ChatTabs(this);
        tabs.configure(getConfig().getConfigurationSection("chat-tabs"));
        tasks.timer(45L, 20L, tabs::tick);
        network = new ChatNetwork(this, new CoreLink());
        network.configure(getConfig().getConfigurationSection("network-chat"));
        network.start();
        pm.registerEvents(new Showcase.Clicks(core.compat().inventory()), owner);
        TradeBridge.register(this);
        registerCommands();
        registerAliases();
        // Players already online when the plugin enables are handled exactly as if they had just
        // joined.
        for (Player online : server.getOnlinePlayers()) join(online);

        // State scans run every 10 ticks (fast) and every 100 ticks (slow). Profiles flush every
        // 100 ticks, showcase cleanup and message counts run every 1200 ticks, which is one
        // minute, and announcements tick every 400 ticks.
        tasks.timer(10L, 10L, () -> states.fast(getServer().getOnlinePlayers()));
        tasks.timer(40L, 100L, () -> states.slow(getServer().getOnlinePlayers()));
        tasks.timer(100L, 100L, profiles::flush);
        tasks.timer(1200L, 1200L, showcase::cleanup);
        tasks.timer(1200L, 1200L, messageCounts::flush);
        tasks.timer(400L, 400L, announcements::tick);
        discordEvents.register();
        // The Discord pulse runs off the server thread every 10 ticks; started is deferred by one
        // tick, after enable has returned.
        tasks.asyncTimer(10L, 10L, discord::pulse);
        tasks.later(1L, discord::started);
        registerMenu();
        registerSettings();
        registerPlayerMenu();
        registerConfigEditor();
        declareSwitches(core.settings().config(), owner, lang);
        // A failing placeholder registry is logged and swallowed so the rest of enable still
        // completes.
        try {
            registerPlaceholders(core.placeholders());
        } catch (RuntimeException placeholders) {
            getLogger().log(Level.WARNING, "Placeholders not registered", placeholders);
        }
        // The first load ran while this flag was false and skipped the rankings, so they are
        // applied here; from now on every load reapplies them.
        rankingsReady = true;
        applyRankings();

        getLogger().info("Vystorm Chat " + owner.getDescription().getVersion() + ": "
                + service.settings().channels.size() + " channels");
    }

    /**
     * Clears enabled first so onMain stops posting work. Display and network components are closed
     * next and pending paid sends are refunded. Timers stop before the stores are saved, so no
     * task writes during shutdown. The io thread is shut down only after mutes and message counts
     * were asked to save.
     */
    void onDisable() {
        enabled = false;
        // Every component is null-checked because onEnable may have stopped part way; the cleared
        // fields make the accessors report the component as gone.
        if (panels != null) {
            panels.close();
            panels = null;
        }
        if (bubbles != null) bubbles.removeAll();
        if (tabList != null) {
            tabList.stop();
            tabList = null;
        }
        if (hud != null) {
            hud.hideAll();
            hud = null;
        }
        if (network != null) {
            network.stop();
            network = null;
        }
        tabs = null;
        if (discord != null) {
            discord.close();
            discord = null;
        }
        if (service != null) service.refundPending();
        if (tasks != null) tasks.close();
        if (profiles != null) profiles.close();
        if (mutes != null) mutes.saveNow();
        if (messageCounts != null) messageCounts.saveNow();
        if (io != null) {
            io.shutdown();
            // Waits at most five seconds for queued writes; an interrupt is set again on the
            // current thread rather than lost.
            try { io.awaitTermination(5, TimeUnit.SECONDS); }
            catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        }
        if (chatLog != null) chatLog.close();
        if (showcase != null) showcase.clear();
    }

    /**
     * profiles.get runs first, so the profile exists before states.join. A profile held in
     * recovery earns the player a warning, and moderators also hear when mute storage is
     * unavailable.
     */
    void join(Player player) {
        if (profiles.get(player.getUniqueId()).recovery) {
            lang.send(player, "profile-storage-error");
        }
        states.join(player);
        if (tabs != null) tabs.join(player);
        if (mutes.unavailable() && player.hasPermission("vystormchat.moderate")) {
            lang.send(player, "mute-storage-error");
        }
    }

    /** True while the plugin has no verified active configuration (fail closed). */
    boolean recoveryRequired() { return recoveryRequired; }
    private String configProblem;
    /** Why the last {@link #readConfig} refused, or null when config.yml is sound. */
    String configProblem() { return configProblem; }

    /**
     * Reads the configuration only when it is safe to do so.
     *
     * <p>The file is checked for a YAML problem before it is applied; a broken
     * file is left unchanged.
     *
     * @return true when the configuration was applied
     */
    boolean readConfig() {
        // YamlCheck.problem gives null for a sound file and otherwise a location text for the log;
        // the file on disk is never rewritten here.
        configProblem = YamlCheck.problem(new File(getDataFolder(), "config.yml"));
        if (configProblem != null) {
            // The wording depends on configLoaded: after an earlier successful load the running
            // settings stay, while on the first load the caller falls back to the backup.
            getLogger().severe("config.yml has a YAML error at " + configProblem + ". The file was"
                    + " left unchanged; " + (configLoaded
                            ? "the last working settings stay in use."
                            : "a validated backup is required.") + " Fix it and run /vchat reload.");
            return false;
        }
        // Only after the check passes is Bukkit's config re-read and the recovered copy dropped,
        // so getConfig returns the owner's config again.
        reloadConfig();
        recoveredConfig = null;
        // Missing keyword defaults are added, and the file is saved only when addKeywordDefaults
        // reports that something changed.
        if (Settings.addKeywordDefaults(getConfig())) saveConfig();
        return true;
    }

    /** Loads the last working config, or a chat-only fallback when that is unavailable. */
    YamlConfiguration recoveryConfig(Path backup) {
        // Any exception from loading the backup, such as a missing or unparsable file, leads to
        // the chat-only fallback and sets recoveryRequired.
        YamlConfiguration recovered = new YamlConfiguration();
        try {
            recovered.load(backup.toFile());
        } catch (Exception unavailable) {
            getLogger().severe("No working config is available. Chat is held until an administrator"
                    + " repairs config.yml and runs /vchat reload.");
            recovered = new YamlConfiguration();
            // Every feature path is set to false except the CHAT feature's path, which is true, so
            // only plain chat can be switched on.
            for (Settings.Feature feature : Settings.Feature.values()) {
                recovered.set(feature.path, feature == Settings.Feature.CHAT);
            }
            // Reached only in the failing branch; a backup that loads leaves recoveryRequired as
            // it was.
            recoveryRequired = true;
        }
        return recovered;
    }

    /**
     * Reads (or re-reads) {@code config.yml} and rebuilds everything wired to it.
     */
    void load() {
        // Path of the last config that passed readConfig; it is rewritten after each verified
        // load.
        Path backup = getDataFolder().toPath().resolve("config.last-good.yml");
        boolean validConfig = readConfig();
        // On a later reload with a broken file, nothing is touched: the settings and components
        // from the last load stay in use.
        if (!validConfig && configLoaded) return;
        if (validConfig) {
            recoveryRequired = false;
        } else {
            // Reached only on the very first load, because configLoaded is still false here.
            recoveredConfig = recoveryConfig(backup);
        }
        configLoaded = true;
        if (lang != null) lang.reload();
        // Feature flags are captured again on every load, after lang has been reloaded.
        flags = ChatFlags.register(this);
        // Built from getConfig, which is the recovered copy whenever one is installed.
        Settings settings = new Settings(getConfig(), getLogger());

        // Forwards naming a command this server does not have are dropped.
        settings.dropMissingForwards(
                name -> core.compat().platform().getCommandMap().getCommand(name) != null, getLogger());

        // Hooks are refreshed before the economy check, so a provider that appeared since the last
        // load is seen.
        hooks.refresh();
        // Only channels with a cost above zero are warned about, one line each; the wording
        // depends on whether FREE_FALLBACK is enabled.
        if (hooks.money() == null && settings.enabled(Settings.Feature.PAID_CHANNELS)) {
            for (Channel channel : settings.channels.values()) if (channel.cost() > 0) {
                getLogger().warning("No economy provider for " + channel.id() + ": "
                        + (settings.enabled(Settings.Feature.FREE_FALLBACK)
                                ? "messages are free." : "paid sends are suspended."));
            }
        }
        // The state tracker receives the region lookup before the service receives the new
        // settings.
        states.regions(settings.regionLookup);
        service.configure(settings);
        // The backup is written only from a file that passed the check, never from a recovered
        // copy, so a fallback cannot overwrite the last good config.
        if (validConfig) {
            try {
                core.data().files().write(backup, getConfig().saveToString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException failure) {
                getLogger().warning("Could not save last working config: " + failure.getMessage());
            }
        }
        mutes.enabled(settings.mutesEnabled);
        chatLog.configure(settings.logEnabled, settings.logMaxMegabytes, settings.logKeepDays);
        // A bridge failure is logged and does not stop the rest of load from configuring the other
        // components.
        if (discord != null) {
            try {
                discord.configure(settings);
            } catch (RuntimeException failure) {
                getLogger().log(Level.WARNING, "Discord bridge not configured", failure);
            }
        }
        // These fields are null during the first load in onEnable, where each is configured
        // directly after it is created.
        if (tabList != null) tabList.configure(getConfig().getConfigurationSection("tablist"));
        if (history != null) history.size(getConfig().getInt("chat-history.size", 100));
        if (hud != null) hud.configure(getConfig().getConfigurationSection("chat-hud"));
        if (tabs != null) tabs.configure(getConfig().getConfigurationSection("chat-tabs"));
        if (network != null) network.configure(getConfig().getConfigurationSection("network-chat"));
        // False during onEnable's own load; onEnable applies the rankings itself once everything
        // they need is wired.
        if (rankingsReady) applyRankings();
    }

    /** The per-player message counters the rankings read. */
    private MessageCounts messageCounts;
    MessageCounts messageCounts() { return messageCounts; }

    /** Set once onEnable has wired everything the rankings need. */
    private boolean rankingsReady;
    /** Whether the absence was already reported, to keep the console calm. */
    private boolean rankingsRefused;

    /** The capability Core advertises once its placeholder registry can take rankings. */
    static final String RANKINGS_CAPABILITY = "placeholder-rankings";

    /**
     * Registers the rankings when Core offers them, and reports once when they
     * cannot be registered.
     */
    private void applyRankings() {
        if (core == null) return;
        // The capability check is evaluated here, before the rankings code runs. Suppliers and
        // lambdas defer reading the placeholder registry, message counts and lang until
        // ChatRankings asks for them.
        Throwable refused = rankings(CoreApi.has(RANKINGS_CAPABILITY), owner, core::placeholders,
                service.settings().enabled(Settings.Feature.RANKINGS), () -> messageCounts,
                key -> lang == null ? key : lang.ref(key));
        // The warning is logged at most once per instance, even when later loads are refused
        // again.
        if (refused != null && !rankingsRefused) {
            rankingsRefused = true;
            getLogger().warning("Rankings not offered: " + refused);
        }
    }

    /**
     * Applies the rankings when the running core advertises support, and reports why
     * anything went wrong.
     *
     * <p>The capability is checked first, which keeps the ranking classes from
     * loading when Core lacks them.
     *
     * @return what went wrong instead, or {@code null} when the rankings were wired or not offered
     */
    static Throwable rankings(boolean coreHasRankings, Plugin plugin,
            Supplier<PlaceholderInterface> registry, boolean on, Supplier<MessageCounts> counts,
            UnaryOperator<String> ref) {
        // Returns at once without touching ChatRankings when the capability is absent, so its
        // classes never load and cannot fail to link.
        if (!coreHasRankings) return null;
        try {
            ChatRankings.apply(plugin, registry.get(), on, counts, ref);
        } catch (RuntimeException | LinkageError refused) {
            return refused;
        }
        return null;
    }

    /**
     * Reconciles the {@code tutorial} feature flag with the registration state.
     * A Core without the tutorial calls is tolerated.
     */
    void registerTutorial() {
        // The flag defaults to true when the key is absent; no Core call is made when the wanted
        // state already matches the recorded one.
        boolean desired = getConfig().getBoolean(Settings.Feature.TUTORIAL.path, true);
        if (desired == tutorialRegistered) return;
        try {
            if (desired) core.registerTutorial(owner);
            else core.gui().unregisterMenu(owner, "tutorial");
            // Recorded only after the Core call succeeded, so after a failure the next reload
            // tries again.
            tutorialRegistered = desired;
        } catch (RuntimeException | LinkageError noTutorial) {
            getLogger().fine("Tutorial not registered: " + noTutorial);
        }
    }

    /** Whether the tutorial is currently registered. */
    private boolean tutorialRegistered;

    /**
     * Declares the feature switches and the Discord settings to the config
     * editor, with their translated labels and descriptions.
     */
    static void declareSwitches(ConfigEditorInterface config, Plugin plugin, Lang lang) {
        // Every feature gets a label and a description; features marked needsRestart also get the
        // RESTART activation policy in the editor.
        for (Settings.Feature feature : Settings.Feature.values()) {
            config.feature(plugin, feature.path, lang.ref(feature.label()),
                    lang.ref(feature.description()));
            if (feature.needsRestart()) {
                config.activation(plugin, feature.path, SettingPolicy.Activation.RESTART);
            }
        }
        for (String[] row : DISCORD_ROWS) {
            // Keys are built from the second column. For example, the row discord.avatar/avatar
            // labels discord.avatar with discord.config.avatar and discord.config.avatar-desc.
            config.label(plugin, row[0], lang.ref("discord.config." + row[1]),
                    lang.ref("discord.config." + row[1] + "-desc"));
        }
        // discord.queue-size is limited in the editor to 10 through 5000, in steps of 10.
        config.range(plugin, "discord.queue-size", 10.0, 5000.0, 10.0);
    }

    /** The Discord settings labelled in the config editor: path and language key. */
    static final String[][] DISCORD_ROWS = {
            {"discord.avatar", "avatar"},
            {"discord.webhook-name", "webhook-name"},
            {"discord.queue-size", "queue-size"},
            {"discord.blocked-users", "blocked-users"},
            {"discord.bot.format", "format"},
            {"discord.invite.link", "invite-link"},
    };
    /**
     * Components created in onEnable, some before and some after the first load; load and
     * onDisable null-check each one before using it.
     */
    private DiscordBridge discord;
    private DiscordEvents discordEvents;
    private Announcements announcements;
    private SpeechBubbles bubbles;
    private TabList tabList;
    private ChatHistory history;
    private ChatHud hud;
    private ChatTabs tabs;
    private ChatNetwork network;

    private void registerCommands() {
        // Each spec from Commands.specs is registered through Core together with the plugin's
        // language.
        for (CommandSpec spec : Commands.specs(this)) core.command().register(owner, lang(), spec);
    }

    /** Adds the chat placeholders to the given registry. */
    void registerPlaceholders(PlaceholderInterface registry) {
        // Each Source method null-checks the field it reads, so a placeholder resolved before
        // enable wired that field yields null instead of throwing.
        ChatPlaceholders.register(registry, owner, new ChatPlaceholders.Source() {
            @Override public Settings settings() { return service == null ? null : service.settings(); }
            @Override public Profile profile(UUID player) {
                return profiles == null ? null : profiles.cached(player);
            }
            @Override public PlayerState state(UUID player) {
                return states == null ? null : states.get(player);
            }
            @Override public MuteStore.Mute mute(UUID player, long now) {
                return mutes == null ? null : mutes.active(player, now);
            }
            @Override public UUID partner(UUID player) {
                return messages == null ? null : messages.partner(player);
            }
        }, key -> lang == null ? key : lang.ref(key));
    }

    /**
     * load runs first so the stores, aliases and settings see the new config. Mute and report
     * stores re-read their files only if they were repaired. A failure to resend the command list
     * through Core is only logged.
     */
    void reload() {
        load();
        registerTutorial();
        reports.store().reloadIfRepaired();
        mutes.reloadIfRepaired();
        registerAliases();
        registerSettings();
        try {
            core.command().refresh();
        } catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "Command list not sent again", failure);
        }
    }

    private Lang lang;
    private Hooks hooks;
    private States states;
    private ProfileStore profiles;
    private MuteStore mutes;
    private ChatLog chatLog;
    private ChatService service;
    /** Single background thread for the mute and message-count stores. */
    private ExecutorService io;
    private PrivateMessages messages;
    private Showcase showcase;
    private ChatMenu menu;
    /** The Core panels, when Core provides them. */
    private ChatPanels panels;
    private Reports reports;

    /**
     * Maps each alias to the Command object this plugin created for it, so the plugin can
     * recognise and remove only its own commands.
     */
    private final Map<String, Command> aliasCommands = new HashMap<>();

    Lang lang() { return lang; }
    TaskGroup tasks() { return tasks; }
    Hooks hooks() { return hooks; }
    States states() { return states; }
    ProfileStore profiles() { return profiles; }
    MuteStore mutes() { return mutes; }
    ChatLog chatLog() { return chatLog; }
    ChatService service() { return service; }
    PrivateMessages messages() { return messages; }
    Showcase showcase() { return showcase; }
    ChatMenu menu() { return menu; }

    /** Opens a named Core panel when Core provides the panels. */
    boolean openPanel(Player player, String name, String arg) {
        return panels != null && panels.open(player, name, arg);
    }

    /**
     * Hands a finished delivery to the integrations that mirror chat: the network
     * relay, the chat tabs and the remembered chat history.
     */
    void recordHistory(Delivery delivery) {
        // Each field is copied to a local once, so a concurrent onDisable that nulls the field
        // cannot break this call between the check and the use.
        ChatNetwork relay = network;
        if (relay != null) relay.after(delivery);
        ChatTabs chatTabs = tabs;
        if (chatTabs != null && chatTabs.active()) {
            Set<String> keys = chatTabs.keys(delivery.channel);
            UUID sender = delivery.sender.getUniqueId();
            // Only viewers with NORMAL reach count as arrivals in the tabs; each call carries the
            // viewer's mention flag and whether the viewer is the sender.
            for (Map.Entry<UUID, Visibility.Reach> viewer : delivery.reach.entrySet()) {
                if (viewer.getValue() == Visibility.Reach.NORMAL) {
                    chatTabs.arrived(viewer.getKey(), keys, false, delivery.mentions(viewer.getKey()),
                            viewer.getKey().equals(sender));
                }
            }
            // The HUD redraw is queued on the server thread through tasks.now. Every viewer in the
            // reach map is refreshed, not only those with NORMAL reach, and players who have left
            // are skipped.
            tasks.now(() -> {
                for (UUID viewerId : delivery.reach.keySet()) {
                    Player p = getServer().getPlayer(viewerId);
                    if (p != null) tabsChanged(p);
                }
            });
        }
        ChatHistory store = history;
        Settings current = service == null ? null : service.settings();
        // History is recorded only when the HUD, history or tabs feature is active.
        if (store == null || current == null || !recording(current)) return;
        String text = delivery.discordText();
        UUID sender = delivery.sender.getUniqueId();
        for (Map.Entry<UUID, Visibility.Reach> viewer : delivery.reach.entrySet()) {
            if (viewer.getValue() != Visibility.Reach.NORMAL) continue;
            UUID id = viewer.getKey();
            Profile profile = profiles.cached(id);
            // A viewer with no cached profile or an empty focus has the line filed under the
            // settings' default channel.
            String focus = profile == null || profile.focus().isEmpty()
                    ? current.defaultChannel : profile.focus();
            store.add(id, new ChatHistory.Entry(delivery.time, delivery.channel.id(),
                    delivery.sender.getName(), text, delivery.mentions(id), id.equals(sender)), focus);
        }
    }

    /** Whether anything needs the lines remembered. */
    static boolean recording(Settings settings) {
        return settings.active(Settings.Feature.CHAT_HUD)
                || settings.active(Settings.Feature.CHAT_HISTORY)
                || settings.active(Settings.Feature.CHAT_TABS);
    }

    /** Records one line in a viewer's history, under their focused channel. */
    void recordLine(UUID viewer, String channel, String name, String text) {
        // Follows the same gating and focus rule as recordHistory, for a single viewer.
        ChatHistory store = history;
        Settings current = service == null ? null : service.settings();
        if (store == null || current == null || !recording(current)) return;
        Profile profile = profiles.cached(viewer);
        String focus = profile == null || profile.focus().isEmpty()
                ? current.defaultChannel : profile.focus();
        // Lines added this way are stamped with the current time and are never marked as a mention
        // or as the viewer's own message.
        store.add(viewer, new ChatHistory.Entry(System.currentTimeMillis(), channel, name, text, false, false),
                focus);
    }

    /** A viewer's tabs changed, so their chat window must be redrawn. */
    void tabsChanged(Player player) {
        if (hud != null) hud.refresh(player);
    }

    /** Records one private message in the history of both players. */
    void recordPrivate(CommandSender from, CommandSender to, String plain) {
        // The tabs are told about the private message even when history recording is off.
        if (tabs != null) tabs.privateMessage(from, to);
        ChatHistory store = history;
        Settings current = service == null ? null : service.settings();
        if (store == null || current == null || !recording(current)) return;
        long now = System.currentTimeMillis();
        if (from instanceof Player sender) {
            // Private lines use the channel "@pm" and an empty focus. The sender's copy names the
            // receiver and is marked as their own; the receiver's copy names the sender.
            store.add(sender.getUniqueId(), new ChatHistory.Entry(now, ChatHistory.PM, to.getName(), plain, false, true), "");
        }
        if (to instanceof Player receiver) {
            store.add(receiver.getUniqueId(), new ChatHistory.Entry(now, ChatHistory.PM, from.getName(), plain, false, false), "");
        }
    }

    /** Drops a player's remembered lines, window and tabs. */
    void forgetHistory(UUID player) {
        if (history != null) history.forget(player);
        if (hud != null) hud.forget(player);
        if (tabs != null) tabs.forget(player);
    }

    void forgetPanels(UUID player) {
        if (panels != null) panels.forget(player);
    }

    Reports reports() { return reports; }

    DiscordBridge discord() { return discord; }
    Announcements announcements() { return announcements; }

    /**
     * Runs a read on the server thread, from anywhere. Off the thread this waits
     * up to three seconds and answers with the fallback when the work did not
     * start in time or the plugin is disabled.
     */
    <T> T onMain(Supplier<T> work, T fallback) {
        // On the server thread the work runs directly; from anywhere else it is posted to the
        // scheduler.
        if (Bukkit.isPrimaryThread()) return work.get();
        if (!enabled) return fallback;
        try {
            AtomicBoolean started = new AtomicBoolean();
            Future<T> future = getServer().getScheduler().callSyncMethod(
                    owner, () -> started.compareAndSet(false, true) ? work.get() : fallback);
            try {
                // Example: if the server thread is busy for five seconds, this times out at three.
                // The caller then claims started, cancels the task and returns the fallback; when
                // the task finally runs, it finds started set and returns the fallback without
                // running the work.
                return future.get(3, TimeUnit.SECONDS);
            } catch (TimeoutException | InterruptedException stopped) {
                boolean interrupted = stopped instanceof InterruptedException;
                try {
                    if (started.compareAndSet(false, true)) {
                        // It had not started, so it never will run the work.
                        future.cancel(false);
                        return fallback;
                    }
                    // Claiming failed, so the task has already begun. The caller therefore waits
                    // without a limit for the real answer, noting any repeated interrupts.
                    while (true) {
                        try {
                            return future.get();
                        } catch (InterruptedException again) { interrupted = true; }
                    }
                } finally {
                    // The interrupt status is restored once at the end, whether an answer or the
                    // fallback is returned.
                    if (interrupted) Thread.currentThread().interrupt();
                }
            }
        } catch (Exception failed) {
            // An ExecutionException from the work, a cancellation or a scheduler refusal all end
            // in the fallback, logged only at FINE level.
            getLogger().log(Level.FINE, "Server thread did not answer in time", failed);
            return fallback;
        }
    }

    /**
     * True when the switch is off in the service's current settings.
     */
    boolean off(Settings.Feature feature) { return !service.settings().enabled(feature); }

    /** The canned reply for a turned-off feature. */
    boolean refuse(CommandSender to, Settings.Feature feature) {
        // Returns true, after telling the sender, when the feature is off; callers return at once
        // when it is true.
        if (!off(feature)) return false;
        lang.send(to, "feature-off");
        return true;
    }

    /** The channel a player writes to, or null when it cannot be written right now. */
    Channel focus(Player player) {
        // Returns null for a missing or recovery profile, a focused id with no channel, a channel
        // the player may not write to, or one they are not listening to; an empty focus means the
        // default channel.
        Settings settings = service.settings();
        Profile profile = profiles.cached(player.getUniqueId());
        if (profile == null || profile.recovery) return null;
        Channel channel = profile.focus().isEmpty()
                ? settings.defaultChannel() : settings.channel(profile.focus());
        return channel != null && channel.writable(player::hasPermission)
                && ChatService.listens(settings, profile, channel) ? channel : null;
    }

    /** Selects a channel and subscribes to it. */
    void focus(Player player, Channel channel) { focus(player, channel, true); }

    /** Selects a channel and subscribes to it, saying so when asked. */
    boolean focus(Player player, Channel channel, boolean announce) {
        // A player who has no tracked state yet, for example early in a join, gets one created
        // here.
        PlayerState state = states.get(player.getUniqueId());
        if (state == null) state = states.join(player);
        // Family link channels need their feature switch.
        if (off(Settings.Feature.FAMILY_LINKS) && ChatService.familyLink(channel)) {
            lang.send(player, "feature-needs",
                    "switch", Settings.Feature.FAMILY_LINKS.path,
                    "name", lang.plain(player, Settings.Feature.FAMILY_LINKS.label()));
            return false;
        }
        // writeProblem returns a language key, or null when the player may write; the key is sent
        // with the channel label in the player's language.
        String problem = service.writeProblem(channel, state, player);
        if (problem != null) {
            lang.send(player, problem, "channel", channel.label(lang, lang.language(player)));
            return false;
        }
        // Focusing also subscribes, so a channel the player had hidden is shown again.
        Profile profile = profiles.get(player.getUniqueId());
        profile.focus(channel.id());
        if (!profile.listening(channel)) profile.listen(channel, true);
        if (announce) lang.send(player, "channel-focused",
                "channel", channel.label(lang, lang.language(player)));
        // Core is told that settings changed, so an open settings view shows the new channel
        // toggle state.
        settingsChanged(player);
        if (announce && tabs != null && tabs.active()) tabs.followFocus(player, channel);
        return true;
    }

    /** Shows or hides a channel, clearing the focus when the focused channel is hidden. */
    void listen(Player player, Channel channel, boolean on) {
        // Checks run in this order: feature switch, leavable, then read permission when showing.
        // Any failure sends one message and changes nothing.
        if (refuse(player, Settings.Feature.CHANNEL_CHOICE)) return;
        if (!channel.leavable()) {
            lang.send(player, "channel-not-leavable",
                    "channel", channel.label(lang, lang.language(player)));
            return;
        }
        if (on && !channel.readable(player::hasPermission)) {
            lang.send(player, "channel-no-read",
                    "channel", channel.label(lang, lang.language(player)));
            return;
        }
        // Computed before the profile changes, because focus(player) requires listening and would
        // no longer return this channel once it is hidden.
        boolean hidingFocus = !on && channel.equals(focus(player));
        profiles.get(player.getUniqueId()).listen(channel, on);
        if (hidingFocus) {
            // Nothing is focused any more; the player is asked to choose.
            profiles.get(player.getUniqueId()).focus(":");
            lang.send(player, "choose-focus");
        }
        lang.send(player, on ? "channel-shown" : "channel-hidden",
                "channel", channel.label(lang, lang.language(player)));
        settingsChanged(player);
    }

    /** Sends one message to an explicit channel. */
    void sendTo(Player player, Channel channel, String text, ChatService.Source source) {
        // A new list of the online players is passed as the possible recipients; the four outcome
        // cases are handled exhaustively by the switch.
        ChatService.Outcome outcome = service.prepare(player, channel, text, source,
                new ArrayList<>(getServer().getOnlinePlayers()));
        switch (outcome) {
            case ChatService.Denied denied -> lang.send(player, denied.key(), denied.placeholders());
            // An ignored message produces no feedback at all.
            case ChatService.Ignored ignored -> {}
            case ChatService.Forward forward -> service.forwarded(player, forward);
            case ChatService.Deliver deliver -> service.deliver(deliver.delivery());
        }
    }

    /** Opens the player's chat settings in Vystorm Settings. */
    void openSettings(Player player) {
        if (refuse(player, Settings.Feature.CHAT)) return;
        try {
            // openSection returning false and openSection throwing both lead to the same message.
            if (!core.settings().openSection(player, "vystormchat:chat")) {
                lang.send(player, "settings-unavailable");
            }
        } catch (RuntimeException unavailable) {
            lang.send(player, "settings-unavailable");
        }
    }

    /** Turns social spy on or off. */
    void toggleSpy(Player player) {
        if (refuse(player, Settings.Feature.SOCIAL_SPY)) return;
        if (!player.hasPermission("vystormchat.spy")) {
            lang.send(player, "no-permission");
            return;
        }
        Profile profile = profiles.get(player.getUniqueId());
        profile.spy(!profile.spy());
        lang.send(player, profile.spy() ? "spy-on" : "spy-off");
        settingsChanged(player);
    }

    /** Adds or removes an ignore entry. */
    void ignoreCommand(Player player, String name, boolean ignore) {
        if (refuse(player, Settings.Feature.IGNORE)) return;
        // Discord user ids of one to twenty digits after "discord:" go into a separate set; for
        // example, "discord:1234" stores "1234". The profile is marked dirty only when the set
        // changed, but the confirmation is sent either way.
        if (name.matches("discord:[0-9]{1,20}")) {
            if (!player.hasPermission("vystormchat.ignore")) {
                lang.send(player, "no-permission");
                return;
            }
            Profile profile = profiles.get(player.getUniqueId());
            String id = name.substring("discord:".length());
            boolean changed = ignore ? profile.ignoredDiscord.add(id) : profile.ignoredDiscord.remove(id);
            if (changed) profile.markDirty();
            lang.send(player, ignore ? "ignore-on" : "ignore-off", "player", name);
            return;
        }
        // Names resolve only from online players or Core's cache; a name that was never seen gives
        // the unknown-player message.
        OfflinePlayer target = offline(name);
        if (target == null) {
            lang.send(player, "player-unknown", "player", name);
            return;
        }
        setIgnore(player, target, ignore);
    }

    /** Toggles one player's ignore entry. */
    void toggleIgnore(Player player, OfflinePlayer target) {
        // The current ignore state picks the opposite value; all checks are left to setIgnore.
        setIgnore(player, target, !profiles.get(player.getUniqueId()).ignores(target.getUniqueId()));
    }

    /** Adds or removes one player's ignore entry. */
    void setIgnore(Player player, OfflinePlayer target, boolean ignore) {
        // Permission is checked before the feature switch, so a player without permission hears
        // no-permission even when ignoring is off.
        if (!player.hasPermission("vystormchat.ignore")) {
            lang.send(player, "no-permission");
            return;
        }
        if (refuse(player, Settings.Feature.IGNORE)) return;
        // A target whose name is unknown is shown by its UUID text.
        String name = target.getName() == null ? target.getUniqueId().toString() : target.getName();
        if (target.getUniqueId().equals(player.getUniqueId())) {
            lang.send(player, "ignore-self");
            return;
        }
        Profile profile = profiles.get(player.getUniqueId());
        // Exempt players online cannot be newly ignored.
        if (ignore && !profile.ignores(target.getUniqueId())
                && target.getPlayer() != null && target.getPlayer().hasPermission("vystormchat.ignore.exempt")) {
            lang.send(player, "ignore-exempt", "player", name);
            return;
        }
        // setIgnore returns false when nothing changed, which selects the already-on or
        // already-off message.
        if (!profile.setIgnore(target.getUniqueId(), ignore)) {
            lang.send(player, ignore ? "ignore-already-on" : "ignore-already-off", "player", name);
            return;
        }
        lang.send(player, ignore ? "ignore-on" : "ignore-off", "player", name);
    }

    /** Resolves a name from memory without a blocking lookup. */
    OfflinePlayer offline(String name) {
        // An exact online name wins. Otherwise a cached offline player counts only if they have
        // played before or are online; anything else gives null.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer cached = core.compat().platform().getOfflinePlayerIfCached(name);
        return cached != null && (cached.hasPlayedBefore() || cached.isOnline()) ? cached : null;
    }

    /** Scrolls everyone's view by sending blank lines. */
    void clearChat(CommandSender by) {
        if (refuse(by, Settings.Feature.CLEAR_CHAT)) return;
        if (!by.hasPermission("vystormchat.clearchat")) {
            lang.send(by, "no-permission");
            return;
        }
        // Each non-exempt player receives clearLines separate blank messages; exempt players get
        // none but still see the cleared notice.
        int lines = service.settings().clearLines;
        Component blank = Component.text(" ");
        for (Player player : getServer().getOnlinePlayers()) {
            if (!player.hasPermission("vystormchat.clearchat.exempt")) {
                for (int i = 0; i < lines; i++) core.compat().platform().sendMessage(player, blank);
            }
            lang.send(player, "chat-cleared", "player", by.getName());
        }
        // A player issuer already saw the notice in the loop, so the console receives it instead;
        // a console or other sender receives it directly.
        lang.send(by instanceof Player ? getServer().getConsoleSender() : by,
                "chat-cleared", "player", by.getName());
        chatLog.log("moderation", by.getName() + " cleared the chat");
    }

    /** Sets a slow-mode interval, makes it survive a restart and tells who was held to it. */
    void slowMode(CommandSender by, Channel channel, int seconds) {
        if (refuse(by, Settings.Feature.SLOW_MODE)) return;
        if (!by.hasPermission("vystormchat.slowmode")) {
            lang.send(by, "no-permission");
            return;
        }
        // A null channel is stored under the key "*". Zero seconds removes the key instead of
        // storing it.
        String key = channel == null ? ChatService.SLOW_ALL : channel.id();
        HashMap<String, Integer> values = new HashMap<>(service.slowModes());
        if (seconds == 0) values.remove(key); else values.put(key, seconds);
        // The whole map is written to slow-mode.yml before the service changes, so a failed write
        // leaves both the file and the running interval as they were.
        YamlConfiguration yaml = new YamlConfiguration();
        values.forEach(yaml::set);
        try {
            core.data().files().write(getDataFolder().toPath().resolve("slow-mode.yml"), yaml);
        } catch (IOException failed) {
            // Nothing was changed yet.
            lang.send(by, "reports.result-unavailable");
            return;
        }
        service.slowMode(channel == null ? null : channel.id(), seconds);
        String where = channel == null ? lang.plain(by, "all-channels") : channel.displayName();
        for (Player viewer : getServer().getOnlinePlayers()) {
            // The issuer and bypass holders are skipped here; the issuer is told once after the
            // loop.
            if (viewer == by || viewer.hasPermission("vystormchat.bypass.cooldown")) continue;
            // For a channel interval, only viewers who both receive that channel and could write
            // to it are told.
            if (channel != null && (!DiscordEvents.receives(service.settings(), channel,
                    viewer::hasPermission, viewer.getWorld().getName(),
                    profiles.cached(viewer.getUniqueId()))
                    || service.writeProblem(channel, states.get(viewer.getUniqueId()), viewer) != null)) {
                continue; // A limit on a channel they cannot use is not one of theirs.
            }
            slowNotice(viewer, channel);
        }
        slowNotice(by, channel);
        chatLog.log("moderation", by.getName() + " set slow mode " + seconds + "s (" + where + ")");
    }

    /**
     * States how long someone must now wait, and on which channels.
     *
     * <p>A global interval is not the only one: every channel can carry its own
     * in addition, and someone writing to one of them must hear it.
     */
    private void slowNotice(CommandSender to, Channel channel) {
        // effective is what the service reports for this channel, or for all channels when the
        // channel is null.
        int effective = service.slowMode(channel == null ? null : channel.id());
        String where = channel == null ? lang.plain(to, "all-channels") : channel.displayName();
        lang.send(to, effective > 0 ? "slow-mode-on" : "slow-mode-off",
                "time", Durations.format(effective * 1000L), "channel", where);
        // When the global interval is larger than the channel's own stored value (0 when it has
        // none), a second notice naming all channels is sent, carrying the same effective time.
        if (channel != null && service.slowMode(null)
                > service.slowModes().getOrDefault(channel.id(), 0)) {
            lang.send(to, "slow-mode-on",
                    "time", Durations.format(effective * 1000L),
                    "channel", lang.plain(to, "all-channels"));
        }
        // A channel notice ends here. A global notice also lists each stored channel interval
        // longer than the effective one, skipping ids with no channel and channels a player cannot
        // receive.
        if (channel != null) return;
        for (Map.Entry<String, Integer> entry : service.slowModes().entrySet()) {
            Channel override = service.settings().channel(entry.getKey());
            if (override == null || entry.getValue() <= effective) continue;
            // Someone who cannot receive a channel is not told about its interval.
            if (to instanceof Player p && !DiscordEvents.receives(service.settings(), override,
                    p::hasPermission, p.getWorld().getName(), profiles.cached(p.getUniqueId()))) continue;
            lang.send(to, "slow-mode-on", "time", Durations.format(entry.getValue() * 1000L),
                    "channel", override.displayName());
        }
    }

    /** Reinstates the last agreed slow mode after a restart. */
    void restoreSlowMode() {
        // With no file, nothing is restored; stored values outside 1 to 3600 seconds are ignored.
        File file = new File(getDataFolder(), "slow-mode.yml");
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String id : yaml.getKeys(false)) {
            int value = yaml.getInt(id);
            if (value > 0 && value <= 3600) service.slowMode(id, value);
        }
    }

    /** Mutes a player, asking a player for confirmation when a mute is already active. */
    void mute(CommandSender by, OfflinePlayer target, long millis, String reason) {
        // A confirmation dialog appears only when a mute is already active, the issuer is a player
        // with the mute permission and mutes are on. Every other case goes straight to applyMute,
        // which performs its own checks.
        MuteStore.Mute existing = mutes.active(target.getUniqueId(), System.currentTimeMillis());
        if (existing != null && by instanceof Player player
                && by.hasPermission("vystormchat.mute") && !off(Settings.Feature.MUTES)) {
            String proposed = millis == 0
                    ? lang.plain(by, "permanent") : Durations.format(millis);
            String current = existing.permanent() ? lang.plain(by, "permanent")
                    : Durations.format(existing.remaining(System.currentTimeMillis()));
            // The summary reads as name, current duration and reason, an arrow, then the proposed
            // duration and reason; its tags are escaped so MiniMessage shows them as text.
            String summary = existing.name() + " — " + current + " " + existing.reason()
                    + " → " + proposed + " " + reason;
            core.dialogs().confirm(owner, player, lang.ref("dialog.mute-title"),
                    MiniMessage.miniMessage().escapeTags(summary),
                    () -> {
                        // On confirm, the mute is applied only if the active mute still equals the
                        // one shown, so a change made meanwhile by someone else cancels the
                        // replacement.
                        if (existing.equals(mutes.active(target.getUniqueId(), System.currentTimeMillis()))) {
                            applyMute(by, target, millis, reason);
                        }
                    }, () -> {}, OfflinePlayer::isOnline);
        } else {
            applyMute(by, target, millis, reason);
        }
    }

    /** Stores a mute and tells the target and the staff. */
    boolean applyMute(CommandSender by, OfflinePlayer target, long millis, String reason) {
        // Checks run in this order: permission, feature switch, then the exemption of an online
        // target.
        if (!by.hasPermission("vystormchat.mute")) {
            lang.send(by, "no-permission");
            return false;
        }
        if (refuse(by, Settings.Feature.MUTES)) return false;
        String name = target.getName() == null ? target.getUniqueId().toString() : target.getName();
        Player online = target.getPlayer();
        // The console may mute exempt players; other senders are refused only when the exempt
        // target is online, since exemption is not checked for offline targets.
        if (online != null && online.hasPermission("vystormchat.mute.exempt")
                && !(by instanceof ConsoleCommandSender)) {
            lang.send(by, "mute-exempt", "player", name);
            return false;
        }
        long now = System.currentTimeMillis();
        // A duration of zero or less is permanent and stored with an end time of 0. The last flag
        // is true when the target is offline and the issuer is not the console.
        MuteStore.Mute mute = new MuteStore.Mute(target.getUniqueId(), name, now,
                millis <= 0 ? 0 : now + millis, reason == null ? "" : reason, by.getName(),
                online == null && !(by instanceof ConsoleCommandSender));
        String expiry = mute.permanent() ? "permanent" : Instant.ofEpochMilli(mute.until()).toString();
        // The durable write must succeed before anything is announced; the event text carries the
        // ISO instant of the expiry, or the word permanent.
        if (!mutes.changeDurably(target.getUniqueId(), mute, moderationEvent(by, "/mute " + expiry))) {
            lang.send(by, "reports.result-unavailable");
            return false;
        }
        String time = millis <= 0 ? lang.plain(by, "permanent") : Durations.format(millis);
        String shownReason = mute.reason().isBlank() ? "-" : mute.reason();
        lang.send(by, "mute-done", "player", name, "time", time, "reason", shownReason);
        if (online != null) {
            // The online target sees the same denial message the service would give them when they
            // next try to chat.
            ChatService.Denied denied = service.muted(mute, now);
            lang.send(online, denied.key(), denied.placeholders());
        }
        // Other staff online are notified.
        for (Player staff : getServer().getOnlinePlayers()) {
            if (staff != by && staff.hasPermission("vystormchat.notify")) {
                lang.send(staff, "staff-muted", "player", name, "by", by.getName(),
                        "time", millis <= 0 ? lang.plain(staff, "permanent") : Durations.format(millis),
                        "reason", shownReason);
            }
        }
        chatLog.log("moderation", by.getName() + " muted " + name + " (" + time + "): " + shownReason);
        return true;
    }

    /** Lifts a mute. */
    boolean unmute(CommandSender by, OfflinePlayer target) {
        if (!by.hasPermission("vystormchat.mute")) {
            lang.send(by, "no-permission");
            return false;
        }
        if (refuse(by, Settings.Feature.MUTES)) return false;
        String name = target.getName() == null ? target.getUniqueId().toString() : target.getName();
        // Unmuting is refused when no mute is active at this moment, including one that has
        // already expired.
        if (mutes.active(target.getUniqueId(), System.currentTimeMillis()) == null) {
            lang.send(by, "not-muted", "player", name);
            return false;
        }
        if (!mutes.changeDurably(target.getUniqueId(), null, moderationEvent(by, "/unmute"))) {
            lang.send(by, "reports.result-unavailable");
            return false;
        }
        lang.send(by, "unmute-done", "player", name);
        Player online = target.getPlayer();
        // Not sent when the issuer unmutes themselves.
        if (online != null && online != by) lang.send(online, "unmuted");
        chatLog.log("moderation", by.getName() + " unmuted " + name);
        return true;
    }

    private static ReportStore.Entry moderationEvent(CommandSender by, String action) {
        // Console actions are recorded with PrivateMessages.CONSOLE as the actor.
        UUID actor = by instanceof Player p ? p.getUniqueId() : PrivateMessages.CONSOLE;
        return new ReportStore.Entry(System.currentTimeMillis(),
                actor, "outcome", by.getName() + " " + action);
    }

    /** Registers (or refreshes) the channel shortcut commands. */
    private void registerAliases() {
        // Works in two passes: first it retires aliases that no channel uses any more, then it
        // registers new ones; aliases already in aliasCommands are left untouched.
        CommandMap map = core.compat().platform().getCommandMap();
        HashSet<String> desired = new HashSet<>();
        service.settings().channels.values().forEach(channel -> desired.addAll(channel.aliases()));
        // Retiring happens only when some registered alias is no longer wanted and the map is a
        // SimpleCommandMap. Entries holding the same Command object are removed from its
        // knownCommands field, reached by reflection, before the command is unregistered.
        if (!desired.containsAll(aliasCommands.keySet()) && map instanceof SimpleCommandMap simple) {
            try {
                Field field = SimpleCommandMap.class.getDeclaredField("knownCommands");
                field.setAccessible(true);
                if (field.get(simple) instanceof Map<?, ?> known) {
                    aliasCommands.entrySet().removeIf(entry -> {
                        if (desired.contains(entry.getKey())) return false;
                        // Matched by object identity, so only this plugin's command is removed,
                        // under every label that points to it.
                        known.values().removeIf(registered -> registered == entry.getValue());
                        entry.getValue().unregister(simple);
                        return true;
                    });
                }
            } catch (ReflectiveOperationException | RuntimeException unavailable) {
                // After a failure, the retired aliases stay registered and stay in aliasCommands.
                getLogger().warning("Could not remove retired chat aliases: " + unavailable.getMessage());
            }
        }
        for (Channel channel : service.settings().channels.values()) for (String alias : channel.aliases()) {
            if (aliasCommands.containsKey(alias)) continue;
            // Each Command captures its own alias, and execute always returns true, so Bukkit
            // never prints a usage line.
            Command command = new Command(alias, "Write in a chat channel", "/" + alias + " [message]", List.of()) {
                @Override public boolean execute(CommandSender sender, String label, String[] args) { aliasCommand(sender, alias, args); return true; }
            };
            command.setPermission("vystormchat.use");
            // Stored even when registration clashes, so shortcut can later tell whether the label
            // resolves to this plugin's object.
            aliasCommands.put(alias, command);
            // register returns false when the plain label is already taken; the prefixed form,
            // such as plugin-name:alias, remains usable.
            if (!map.register(owner.getName().toLowerCase(Locale.ROOT), command)) {
                getLogger().info("/" + alias + " already belongs to another plugin; use /"
                        + owner.getName().toLowerCase(Locale.ROOT) + ":" + alias);
            }
        }
    }

    /** The shortcut a player can use, or the channel command when the alias lost the race. */
    String shortcut(Channel channel) {
        // Returns the first alias whose label resolves to this plugin's own Command; if every
        // alias lost to another plugin, the generic channel command is returned.
        for (String alias : channel.aliases()) {
            Command registered = aliasCommands.get(alias);
            if (registered != null && core.compat().platform().getCommandMap().getCommand(alias) == registered) {
                return "/" + alias;
            }
        }
        return "/channel " + channel.id();
    }

    private void aliasCommand(CommandSender sender, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            lang.send(sender, "player-only");
            return;
        }
        if (refuse(player, Settings.Feature.CHAT)) return;
        Channel channel = null;
        // When several channels list the same alias, the last one in iteration order wins.
        for (Channel candidate : service.settings().channels.values()) {
            if (candidate.aliases().contains(alias)) channel = candidate;
        }
        if (channel == null) {
            lang.send(player, "channel-unknown", "channel", alias);
            return;
        }
        // With no arguments the alias switches focus; otherwise the words are joined with single
        // spaces and sent once as a command-sourced message.
        if (args.length == 0) focus(player, channel);
        else sendTo(player, channel, String.join(" ", args), ChatService.Source.COMMAND);
    }

    /**
     * Registers the Core panels, or a chest menu entry in the Core main menu
     * when Core has no panels.
     */
    private void registerMenu() {
        // panels is assigned only after register succeeded. If constructing or registering throws,
        // a chest-menu entry is registered instead, and a failure there is logged as well.
        try {
            ChatPanels created = new ChatPanels(this);
            created.register();
            panels = created;
        } catch (RuntimeException failure) {
            getLogger().log(Level.FINE, "Core panels unavailable; using chest menus", failure);
            try {
                core.gui().registerMenu(owner, "chat", lang.ref("vmenu-chat"),
                        Material.WRITABLE_BOOK,
                        player -> !off(Settings.Feature.CHAT_MENU) && player.hasPermission("vystormchat.use"),
                        menu::open, MenuCategory.COMMUNITY.group(), lang.ref("vmenu-chat-desc"));
            } catch (RuntimeException entryFailure) {
                getLogger().log(Level.FINE, "No Core main menu entry", entryFailure);
            }
        }
    }

    /** Adds the chat entries to the player menu. */
    private void registerPlayerMenu() {
        ChatMenuEntries.register(this);
    }

    /** The per-channel chat tabs. */
    ChatTabs tabs() { return tabs; }

    /** The cross-server chat relay. */
    ChatNetwork network() { return network; }

    /** The remembered chat lines. */
    ChatHistory history() { return history; }

    /** The chat HUD. */
    ChatHud hud() { return hud; }

    /** The speech bubble display. */
    SpeechBubbles bubbles() { return bubbles; }

    /** Offers the chat controls in Vystorm Settings. */
    private void registerSettings() {
        try {
            SettingsInterface settingsApi = core.settings();
            // The old section is removed first, so a reload replaces it rather than adding a
            // second one; this happens only when Core's settings object is a SettingsRegistry.
            if (settingsApi instanceof SettingsRegistry registry) registry.unregister(owner, "chat");
            Settings current = service.settings();
            // With chat switched off, the section stays unregistered after the removal above.
            if (!current.enabled(Settings.Feature.CHAT)) return;
            List<Setting> list = new ArrayList<>();
            if (current.enabled(Settings.Feature.MENTIONS)) list.add(Setting.toggle("mention-sound",
                    lang.ref("settings.mention-sound"), lang.ref("settings.mention-sound-desc"),
                    player -> profiles.get(player.getUniqueId()).mentionSound(),
                    (player, value) -> { profiles.get(player.getUniqueId()).mentionSound(value); return null; }));
            if (current.keywordsEnabled) list.add(Setting.toggle("keyword-sound",
                    lang.ref("settings.keyword-sound"), lang.ref("settings.keyword-sound-desc"),
                    player -> profiles.get(player.getUniqueId()).keywordSound(),
                    (player, value) -> { profiles.get(player.getUniqueId()).keywordSound(value); return null; }));
            if (current.active(Settings.Feature.CHAT_HUD)) list.add(Setting.toggle("chat-hud",
                    lang.ref("settings.chat-hud"), lang.ref("settings.chat-hud-desc"),
                    player -> profiles.get(player.getUniqueId()).hud(),
                    (player, value) -> {
                        profiles.get(player.getUniqueId()).hud(value);
                        if (!value && hud != null) hud.hide(player);
                        return null;
                    }));
            if (current.mentionsEnabled && current.mentionActionBar) list.add(Setting.toggle("mention-bar",
                    lang.ref("settings.mention-bar"), lang.ref("settings.mention-bar-desc"),
                    player -> profiles.get(player.getUniqueId()).mentionBar(),
                    (player, value) -> { profiles.get(player.getUniqueId()).mentionBar(value); return null; }));
            if (current.enabled(Settings.Feature.PRIVATE_MESSAGES)) list.add(Setting.toggle("message-sound",
                    lang.ref("settings.message-sound"), lang.ref("settings.message-sound-desc"),
                    player -> profiles.get(player.getUniqueId()).messageSound(),
                    (player, value) -> { profiles.get(player.getUniqueId()).messageSound(value); return null; }));
            if (bubbles != null && bubbles.enabled()) list.add(Setting.toggle("bubbles",
                    lang.ref("settings.bubbles"), lang.ref("settings.bubbles-desc"),
                    player -> bubbles.wants(player), (player, value) -> { bubbles.setWants(player, value); return null; }));
            if (current.enabled(Settings.Feature.TIMESTAMPS)) list.add(Setting.toggle("timestamps",
                    lang.ref("settings.timestamps"), lang.ref("settings.timestamps-desc"),
                    player -> profiles.get(player.getUniqueId()).timestamps(),
                    (player, value) -> { profiles.get(player.getUniqueId()).timestamps(value); return null; }));
            if (current.enabled(Settings.Feature.PRIVATE_MESSAGES)) list.add(Setting.toggle("allow-messages",
                    lang.ref("settings.allow-messages"), lang.ref("settings.allow-messages-desc"),
                    player -> profiles.get(player.getUniqueId()).allowMessages(),
                    (player, value) -> { profiles.get(player.getUniqueId()).allowMessages(value); return null; }));
            if (current.enabled(Settings.Feature.SOCIAL_SPY)) list.add(Setting.toggle("spy",
                    lang.ref("settings.spy"), lang.ref("settings.spy-desc"),
                    player -> profiles.get(player.getUniqueId()).spy(),
                    (player, value) -> { profiles.get(player.getUniqueId()).spy(value); return null; })
                    .permission("vystormchat.spy"));
            // Channel toggles are added only for leavable channels while channel choice is on, and
            // only while the list holds fewer than 47 entries, so the section never exceeds 47.
            for (Channel channel : service.settings().channels.values()) if (channel.leavable()
                    && list.size() < 47 && current.enabled(Settings.Feature.CHANNEL_CHOICE)) {
                // A language key for the channel is preferred; without one, the channel's display
                // name is used.
                String label = lang.has("settings.show." + channel.id())
                        ? lang.ref("settings.show." + channel.id()) : channel.displayName();
                Setting toggle = Setting.toggle("show-" + channel.id(), label,
                        lang.ref("settings.show-channel-desc"),
                        player -> profiles.get(player.getUniqueId()).listening(channel),
                        (player, value) -> { listen(player, channel, value); return null; });
                // Channels with a read permission show their toggle only to players who hold it.
                list.add(channel.readPermission().isEmpty() ? toggle : toggle.permission(channel.readPermission()));
            }
            settingsApi.register(owner, SettingsSection.player("chat", lang.ref("settings.title"),
                    lang.ref("settings.desc"), list));
        } catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "Could not register the chat settings in /vsettings", failure);
        }
    }

    /** A setting changed somewhere other than its own toggle. */
    void settingsChanged(Player player) {
        try {
            // Notifying Core is best effort; a failure is ignored and does not affect the change
            // already made.
            core.settings().changed(player);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Offers {@code config.yml} to the shared config editor, reloading after an
     * edit.
     */
    private void registerConfigEditor() {
        // Every save made in the shared editor triggers a full reload, including the YAML check
        // and the backup rewrite.
        core.settings().config().register(owner, "config.yml", this::reload);
        // The bot token is not shown in the editor.
        core.settings().config().hidden(owner, "discord.bot-token");
    }

}
