/*
 * The stand-in server: stands in for a Paper (or, with --spigot, a Spigot) server around the plugin. It loads
 * plugin jars or class folders by their plugin.yml, enables the built-in stand-ins first (Vystorm Core unless
 * --no-core, then Vault, PlaceholderAPI, VystormCityClaim, Vystorm-Factions), ticks 20 times a second on its own
 * main thread, takes console lines (verbs first, anything else is a console command) and prints what every
 * receiver gets as "[receiver] text", one line each. Used from the command line (main) and in-process by tests
 * (start, send, await, none, stop).
 */
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running stand-in server; one at a time per JVM. */
public final class StandInServer implements Server {
    private static final Pattern OPTION = Pattern.compile("--([\\w.-]+)(?:=(.*))?");
    private static volatile StandInServer current;

    final Path dir;
    final boolean spigot;
    private final Map<String, String> options = new ConcurrentHashMap<>();
    private final Map<String, BiConsumer<StandInServer, String[]>> verbs = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<String> input = new ConcurrentLinkedQueue<>();
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final ThreadLocal<Integer> cursor = ThreadLocal.withInitial(() -> 0);
    final Logger logger;
    final Plugins plugins;
    final Scheduler scheduler;
    final SimpleCommandMap commands = new SimpleCommandMap();
    final Console console = new Console();
    final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    final Map<UUID, Known> known = new ConcurrentHashMap<>();
    final Map<String, Worlds.StandInWorld> worlds = new ConcurrentHashMap<>();
    final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    /** Chat runs here, one line after the other, off the main thread as on Paper. */
    final ExecutorService chat = Executors.newSingleThreadExecutor(r -> daemon(r, "Chat thread"));
    private final boolean quiet;
    private final boolean events;
    private Thread main;
    private volatile boolean running = true;
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    /** Console lines wait while this is not done (a join or chat line still in progress, or a wait verb). */
    private volatile CompletableFuture<?> hold = CompletableFuture.completedFuture(null);
    private final long[] tickTimes = new long[100];

    private StandInServer(Path dir, Map<String, String> options) {
        this.dir = dir;
        this.options.putAll(options);
        this.spigot = options.containsKey("spigot");
        this.quiet = options.containsKey("quiet");
        this.events = options.containsKey("events");
        this.logger = logger("Server", null);
        this.plugins = new Plugins(this);
        this.scheduler = new Scheduler();
    }

    // ----- starting and stopping -----

    /** Command line: options, then plugin jars or class folders; reads the console from standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(null, args);
        Thread reader = daemon(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.send(line);
            } catch (IOException ignored) {
                // end of input
            }
            server.send("stop");
        }, "Console reader");
        reader.start();
        server.stopped.join();
        System.exit(0);
    }

    /**
     * Starts a server in dir (null: the --dir option or the working folder) with command-line style arguments:
     * --options and the plugin jars or class folders to load. Returns once every plugin is enabled.
     */
    public static StandInServer start(Path dir, String... args) {
        Map<String, String> options = new ConcurrentHashMap<>();
        List<Path> jars = new ArrayList<>();
        for (String arg : args) {
            var option = OPTION.matcher(arg);
            if (option.matches()) options.put(option.group(1), option.group(2) == null ? "true" : option.group(2));
            else jars.add(Path.of(arg));
        }
        Path home = dir != null ? dir : Path.of(options.getOrDefault("dir", "."));
        if (current != null) throw new IllegalStateException("a stand-in server is already running");
        StandInServer server = new StandInServer(home.toAbsolutePath(), options);
        current = server;
        Bukkit.setServer(server);
        CompletableFuture<Void> started = new CompletableFuture<>();
        server.main = daemon(() -> server.run(jars, started), "Server thread");
        server.main.start();
        started.join();
        return server;
    }

    private void run(List<Path> jars, CompletableFuture<Void> started) {
        try {
            Files.createDirectories(dir.resolve("plugins"));
            Known.load(this);
            world("world");
            optional("standin.discord.DiscordStandIn", "install", this);
            plugins.loadAll(jars);
            plugins.enableAll();
            plugins.callEvent(new ServerLoadEvent());
            print("server", "Done: " + plugins.getPlugins().length + " plugins, " + (spigot ? "Spigot" : "Paper") + " mode");
        } catch (Exception | LinkageError failed) {
            logger.log(Level.SEVERE, "Start failed", failed);
        } finally {
            started.complete(null);
        }
        long next = System.nanoTime();
        while (running) {
            tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException ignored) {
                    // the loop checks running
                }
            } else if (sleep < -1_000_000_000L) {
                next = System.nanoTime();
            }
        }
        shutdown();
    }

    private void tick() {
        long tick = scheduler.tick();
        tickTimes[(int) (tick % tickTimes.length)] = System.nanoTime();
        while (hold.isDone() && running) {
            String line = input.poll();
            if (line == null) break;
            handle(line);
        }
        scheduler.runDue();
    }

    private void shutdown() {
        online.values().forEach(player -> Verbs.quit(this, player));
        plugins.disableAll();
        optional("standin.discord.DiscordStandIn", "uninstall", null);
        chat.shutdownNow();
        scheduler.shutdown();
        Known.save(this);
        me.clip.placeholderapi.PlaceholderAPI.clear();
        print("server", "Stopped");
        Bukkit.setServer(null);
        current = null;
        stopped.complete(null);
    }

    /** Stops the server (plugins disabled, stores saved) and waits for it. */
    public void stop() {
        send("stop");
        stopped.join();
    }

    void halt() { running = false; }

    /** Calls a static method of a class that may be absent (the Discord stand-in), logging what it throws. */
    private void optional(String type, String method, StandInServer argument) {
        try {
            Class<?> found = Class.forName(type);
            if (argument == null) found.getMethod(method).invoke(null);
            else found.getMethod(method, StandInServer.class).invoke(null, argument);
        } catch (ClassNotFoundException | NoSuchMethodException absent) {
            // that stand-in is not part of this build
        } catch (ReflectiveOperationException failed) {
            logger.log(Level.SEVERE, type + "." + method + " failed", failed.getCause());
        }
    }

    // ----- the console -----

    /** Queues a console line; it runs on the main thread in order. */
    public void send(String line) {
        cursor.set(printed.size());
        input.add(line);
    }

    /** Holds further console lines until the work is done. */
    void hold(CompletableFuture<?> work) { hold = work; }

    private void handle(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return;
        String[] words = text.split("\\s+");
        BiConsumer<StandInServer, String[]> verb = verbs.get(words[0].toLowerCase(Locale.ROOT));
        if (verb == null) verb = Verbs.builtIn(words[0].toLowerCase(Locale.ROOT));
        try {
            if (verb != null) verb.accept(this, java.util.Arrays.copyOfRange(words, 1, words.length));
            else if (words[0].endsWith(":") && player(words[0].substring(0, words[0].length() - 1)) != null) {
                Verbs.say(this, player(words[0].substring(0, words[0].length() - 1)), text.substring(words[0].length()).strip());
            } else consoleCommand(text.startsWith("/") ? text.substring(1) : text);
        } catch (Verbs.Refused refused) {
            print("server", refused.getMessage());
        } catch (RuntimeException | LinkageError failed) {
            logger.log(Level.SEVERE, "Console line failed: " + text, failed);
        }
    }

    private void consoleCommand(String line) {
        ServerCommandEvent event = new ServerCommandEvent(line);
        plugins.callEvent(event);
        if (event.isCancelled()) return;
        if (!commands.dispatch(console, event.getCommand())) console.sendMessage("Unknown command. Type \"help\" for help.");
    }

    // ----- what other stand-ins and tests use -----

    /** The running server, or null. */
    public static StandInServer current() { return current; }

    /** A free --key=value option (a bare --key gives "true"). */
    public String option(String key, String def) { return options.getOrDefault(key, def); }

    /** Adds a console verb; the handler gets the words after the verb and runs on the main thread. */
    public void verb(String word, BiConsumer<StandInServer, String[]> handler) { verbs.put(word.toLowerCase(Locale.ROOT), handler); }

    /** The server folder. */
    public Path dataFolder() { return dir; }

    /** An online player by exact name (any case), or null. */
    public StandInPlayer player(String name) {
        for (StandInPlayer player : online.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** Prints "[receiver] text", one line per text line, and keeps it for await. */
    public static void print(String receiver, String text) {
        StandInServer server = current;
        for (String line : text.split("\n", -1)) {
            String out = "[" + receiver + "] " + line;
            if (server != null) server.printed.add(out);
            if (server == null || !server.quiet) {
                synchronized (System.out) {
                    System.out.println(out);
                }
            }
        }
    }

    /** Prints what a receiver gets as a component: its plain text, and with --events its hover and click parts. */
    static void print(String receiver, String kind, Component text) {
        print(receiver, kind + plain(text));
        StandInServer server = current;
        if (server != null && server.events) interactive(receiver, text);
    }

    private static void interactive(String receiver, Component part) {
        HoverEvent<?> hover = part.hoverEvent();
        ClickEvent click = part.clickEvent();
        String on = part instanceof TextComponent t ? t.content() : plain(part);
        if (hover != null && hover.value() instanceof Component shown) print(receiver, "  hover \"" + on + "\": " + plain(shown).replace("\n", " / "));
        if (click != null) print(receiver, "  click \"" + on + "\": " + click.action() + " " + click.value());
        part.children().forEach(child -> interactive(receiver, child));
    }

    static String plain(Component text) { return text == null ? "" : PlainTextComponentSerializer.plainText().serialize(text); }

    static Component legacy(String text) { return LegacyComponentSerializer.legacySection().deserialize(text == null ? "" : text); }

    /** Waits for a line printed since the last send() (of this thread) that matches; the line, or an AssertionError. */
    public String await(String regex, Duration timeout) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.nanoTime() + timeout.toNanos();
        int from = cursor.get();
        while (true) {
            for (int i = from; i < printed.size(); i++) {
                if (pattern.matcher(printed.get(i)).find()) {
                    cursor.set(i + 1);
                    return printed.get(i);
                }
            }
            if (System.nanoTime() > end) throw new AssertionError("no line matching " + regex + " within " + timeout);
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                throw new AssertionError("interrupted");
            }
        }
    }

    public String await(String regex) { return await(regex, Duration.ofSeconds(10)); }

    /** Waits the given time and fails when a line printed since the last send() matches. */
    public void none(String regex, Duration during) {
        int from = cursor.get();
        try {
            Thread.sleep(during.toMillis());
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
        Pattern pattern = Pattern.compile(regex);
        for (int i = from; i < printed.size(); i++) {
            if (pattern.matcher(printed.get(i)).find()) throw new AssertionError("unexpected line: " + printed.get(i));
        }
    }

    /** Every line printed so far. */
    public List<String> lines() { return List.copyOf(printed); }

    // ----- loggers -----

    /** A logger printing "[log] LEVEL [name] message" (and the stack trace of a throwable, line by line). */
    Logger logger(String name, String prefix) {
        Logger made = Logger.getAnonymousLogger();
        made.setUseParentHandlers(false);
        made.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String message = record.getMessage();
                if (record.getParameters() != null && message != null && message.contains("{0")) {
                    message = java.text.MessageFormat.format(message, record.getParameters());
                }
                print("log", record.getLevel() + " [" + (prefix == null ? name : prefix) + "] " + message);
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    print("log", trace.toString().stripTrailing().replace("\t", "  "));
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return made;
    }

    // ----- worlds -----

    Worlds.StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, n -> new Worlds.StandInWorld(this, n));
    }

    static Thread daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        return thread;
    }

    // ----- org.bukkit.Server -----

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String start = name.toLowerCase(Locale.ROOT);
        Player best = null;
        for (StandInPlayer player : online.values()) {
            String own = player.getName().toLowerCase(Locale.ROOT);
            if (own.startsWith(start) && (best == null || own.length() < best.getName().length())) best = player;
        }
        return best;
    }

    @Override public Player getPlayerExact(String name) { return player(name); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer online = this.online.get(id);
        return online != null ? online : known.getOrDefault(id, new Known(this, id, null));
    }

    @Override
    public Entity getEntity(UUID id) {
        Entity player = online.get(id);
        return player != null ? player : entities.get(id);
    }

    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return plugins.services; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public CommandMap getCommandMap() { return commands; }
    @Override public int getMaxPlayers() { return Integer.parseInt(option("max-players", "20")); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == main; }
    @Override public Logger getLogger() { return logger; }
    @Override public String getName() { return "StandIn"; }

    /** Ticks per second over the last 100 ticks, at most 20. */
    @Override
    public double[] getTPS() {
        long tick = scheduler.currentTick();
        double tps = 20.0;
        if (tick > tickTimes.length) {
            long span = tickTimes[(int) (tick % tickTimes.length)] - tickTimes[(int) ((tick + 1) % tickTimes.length)];
            tps = Math.min(20.0, (tickTimes.length - 1) * 1e9 / Math.max(1, span));
        }
        return new double[]{tps, tps, tps};
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventories.Chest(holder, size, title);
    }

    // ----- the console sender -----

    /** The console: holds every permission; what it gets is printed as [console]. */
    final class Console implements ConsoleCommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
        @Override public void sendMessage(String message) { print("console", "", legacy(message)); }
        @Override public void sendMessage(Component message) { print("console", "", message); }
        @Override public void sendMessage(Component message, ChatType.Bound type) { print("console", "", message); }
        @Override public void sendMessage(SignedMessage message, ChatType.Bound type) { print("console", "", message.unsignedContent() != null ? message.unsignedContent() : Component.text(message.message())); }

        @Override
        @SuppressWarnings("deprecation")
        public void sendMessage(Identity source, Component message, MessageType type) { print("console", "", message); }
    }

    /** A player the server has seen (kept in known-players.txt), online or not. */
    record Known(StandInServer server, UUID id, String name) implements OfflinePlayer {
        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public Player getPlayer() { return server.online.get(id); }
        @Override public boolean isOnline() { return server.online.containsKey(id); }
        @Override public boolean hasPlayedBefore() { return name != null; }

        static void load(StandInServer server) throws IOException {
            File file = server.dir.resolve("known-players.txt").toFile();
            if (!file.isFile()) return;
            for (String line : Files.readAllLines(file.toPath())) {
                String[] parts = line.split(" ", 2);
                if (parts.length == 2) server.known.put(UUID.fromString(parts[0]), new Known(server, UUID.fromString(parts[0]), parts[1]));
            }
        }

        static void save(StandInServer server) {
            StringBuilder out = new StringBuilder();
            server.known.values().forEach(k -> out.append(k.id).append(' ').append(k.name).append('\n'));
            try {
                Files.writeString(server.dir.resolve("known-players.txt"), out);
            } catch (IOException failed) {
                server.logger.warning("Could not save known-players.txt: " + failed.getMessage());
            }
        }
    }
}
