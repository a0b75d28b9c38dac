/*
 * The stand-in server's built-in console verbs: players joining and leaving, chatting and typing commands
 * (chat fires Bukkit's and, in Paper mode, Paper's chat event as Paper does), permissions and op, moves,
 * inventory clicks, items, deaths, advancements, vanish, ping, waiting and stopping. Each verb gets the words
 * after it. Join and chat hold the following console lines until they are done.
 */
package standin.server;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/** Built-in verbs. */
final class Verbs {
    static final String DEFAULT_FORMAT = "<%1$s> %2$s";
    static final String USAGE = """
            join <name> [op] [world=W] [pos=X,Y,Z] [ping=MS] | quit <name> | chat <name> <text> | <name>: <text or /command>
            cmd <name> <command> | perm <name> <node> [true|false|unset] | op <name> | deop <name>
            move <name> [world=W] [pos=X,Y,Z] | click <name> <slot> [left|right|shift_left|shift_right|middle] | close <name> | inv <name>
            give <name> <material> [amount] [slot] | death <name> [message] | advancement <name> <key> [title]
            vanish <name> [on|off] | ping <name> <ms> | players | wait <n>[t|s] | stop | verbs
            anything else: a console command""";

    private Verbs() {}

    /** A refused verb line: its message is printed as [server]. */
    static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) { super(message, null, false, false); }
    }

    static BiConsumer<StandInServer, String[]> builtIn(String word) {
        return switch (word) {
            case "join" -> Verbs::join;
            case "quit" -> (s, a) -> quit(s, player(s, a, 0));
            case "chat" -> (s, a) -> say(s, player(s, a, 0), rest(a, 1));
            case "cmd" -> (s, a) -> command(s, player(s, a, 0), rest(a, 1));
            case "perm" -> Verbs::perm;
            case "op", "deop" -> (s, a) -> {
                StandInPlayer p = player(s, a, 0);
                p.op = word.equals("op");
                p.permissionsChanged();
                StandInServer.print("server", p.getName() + (p.op ? " is an operator" : " is no operator"));
            };
            case "move" -> (s, a) -> move(s, player(s, a, 0), a);
            case "click" -> Verbs::click;
            case "close" -> (s, a) -> player(s, a, 0).closeInventory();
            case "inv" -> (s, a) -> {
                StandInPlayer p = player(s, a, 0);
                if (p.view() == null) StandInServer.print(p.getName(), "no inventory open");
                else p.view().text().forEach(line -> StandInServer.print(p.getName(), line));
            };
            case "give" -> Verbs::give;
            case "death" -> Verbs::death;
            case "advancement" -> Verbs::advancement;
            case "vanish" -> (s, a) -> {
                StandInPlayer p = player(s, a, 0);
                boolean on = a.length < 2 ? p.getMetadata("vanished").isEmpty() : a[1].equalsIgnoreCase("on");
                if (on) p.metadata.put("vanished", java.util.List.of(() -> true));
                else p.metadata.remove("vanished");
                StandInServer.print("server", p.getName() + (on ? " is vanished" : " is visible"));
            };
            case "ping" -> (s, a) -> player(s, a, 0).ping = number(a, 1);
            case "players" -> (s, a) -> s.online.values().forEach(p -> StandInServer.print("server", p.getName()
                    + (p.op ? " op" : "") + " " + where(p.getLocation())));
            case "wait" -> Verbs::waitFor;
            case "stop" -> (s, a) -> s.halt();
            case "verbs" -> (s, a) -> StandInServer.print("server", USAGE);
            default -> null;
        };
    }

    // ----- helpers -----

    static StandInPlayer player(StandInServer server, String[] args, int index) {
        if (args.length <= index) throw new Refused("which player? (verbs lists the console lines)");
        StandInPlayer player = server.player(args[index]);
        if (player == null) throw new Refused(args[index] + " is not online");
        return player;
    }

    static String rest(String[] args, int from) {
        return from >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    static int number(String[] args, int index) {
        try {
            return Integer.parseInt(args[index]);
        } catch (RuntimeException bad) {
            throw new Refused("a number is needed at word " + (index + 2));
        }
    }

    static String where(Location at) {
        return at.getWorld().getName() + " " + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ();
    }

    /** Applies world=W and pos=X,Y,Z words to a location. */
    private static Location place(StandInServer server, Location at, String[] words) {
        Location out = at.clone();
        for (String word : words) {
            if (word.startsWith("world=")) {
                out = new Location(server.world(word.substring(6)), out.getX(), out.getY(), out.getZ());
            } else if (word.startsWith("pos=")) {
                String[] xyz = word.substring(4).split(",");
                if (xyz.length != 3) throw new Refused("pos needs X,Y,Z");
                try {
                    out = new Location(out.getWorld(), Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                } catch (NumberFormatException bad) {
                    throw new Refused("pos needs numbers: " + word);
                }
            }
        }
        return out;
    }

    // ----- joining and leaving -----

    private static void join(StandInServer server, String[] args) {
        if (args.length == 0 || !args[0].matches("\\w{1,16}")) throw new Refused("join needs a name of 1 to 16 letters, digits or _");
        if (server.player(args[0]) != null) throw new Refused(args[0] + " is already online");
        String name = args[0];
        boolean op = Arrays.asList(args).contains("op");
        Location spawn = place(server, new Location(server.world("world"), 0.5, 64, 0.5), args);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, StandInPlayer.idOf(name));
        CompletableFuture<Void> joined = new CompletableFuture<>();
        server.hold(joined);
        CompletableFuture.runAsync(() -> server.plugins.callEvent(login)).whenComplete((done, failed) ->
                server.scheduler.runTask(null, () -> {
                    try {
                        StandInServer.Known seen = server.known.get(StandInPlayer.idOf(name));
                        StandInPlayer player = new StandInPlayer(server, name, op, spawn, seen != null);
                        for (String word : args) if (word.startsWith("ping=")) player.ping = Integer.parseInt(word.substring(5));
                        server.known.put(player.getUniqueId(), new StandInServer.Known(server, player.getUniqueId(), name));
                        server.online.put(player.getUniqueId(), player);
                        StandInServer.print("server", name + " joined" + (op ? " (op)" : "") + " at " + where(spawn));
                        // Unlike a real server, only the console hears of the join; no join
                        // message from the event is sent to the online players.
                        server.plugins.callEvent(new PlayerJoinEvent(player));
                    } finally {
                        joined.complete(null);
                    }
                }));
    }

    static void quit(StandInServer server, StandInPlayer player) {
        // Unlike a real server, no quit message from the event is sent to the other players; only
        // the console line below reports the leave.
        server.plugins.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        server.online.remove(player.getUniqueId());
        player.online = false;
        StandInServer.print("server", player.getName() + " left");
    }

    // ----- chat and commands -----

    /** A line typed by a player: a command when it starts with "/", else chat. */
    static void say(StandInServer server, StandInPlayer player, String text) {
        if (text.startsWith("/")) command(server, player, text.substring(1));
        else chat(server, player, text);
    }

    static void command(StandInServer server, StandInPlayer player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + (line.startsWith("/") ? line.substring(1) : line));
        server.plugins.callEvent(event);
        if (event.isCancelled()) return;
        if (!server.commands.dispatch(player, event.getMessage().substring(1))) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    /**
     * Chat as the server does it, on the chat thread: AsyncPlayerChatEvent first; in Spigot mode its format goes
     * to the recipients and the console. In Paper mode AsyncChatEvent follows with the outcome (message,
     * recipients plus the console as viewers, cancelled state, the format as renderer when it was changed), and
     * each viewer gets the renderer's line.
     */
    static void chat(StandInServer server, StandInPlayer player, String message) {
        server.hold(CompletableFuture.runAsync(() -> {
            Set<Player> recipients = new LinkedHashSet<>(server.online.values());
            AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(player, message, recipients);
            server.plugins.callEvent(legacy);
            if (server.spigot) {
                if (legacy.isCancelled()) return;
                String line = String.format(legacy.getFormat(), player.getName(), legacy.getMessage());
                legacy.getRecipients().forEach(to -> to.sendMessage(line));
                server.console.sendMessage(line);
                return;
            }
            Set<Audience> viewers = new LinkedHashSet<>(legacy.getRecipients());
            viewers.add(server.console);
            String format = legacy.getFormat();
            ChatRenderer renderer = format.equals(DEFAULT_FORMAT)
                    ? (source, name, text, viewer) -> Component.text("<").append(name).append(Component.text("> ")).append(text)
                    : (source, name, text, viewer) -> StandInServer.legacy(String.format(format, StandInServer.plain(name), StandInServer.plain(text)));
            AsyncChatEvent paper = new AsyncChatEvent(player, viewers, renderer, Component.text(legacy.getMessage()), Component.text(message));
            paper.setCancelled(legacy.isCancelled());
            server.plugins.callEvent(paper);
            if (paper.isCancelled()) return;
            for (Audience viewer : paper.viewers()) {
                viewer.sendMessage(paper.renderer().render(player, player.displayName(), paper.message(), viewer));
            }
        }, server.chat).exceptionally(failed -> {
            server.logger.log(java.util.logging.Level.SEVERE, "Chat of " + player.getName() + " failed", failed);
            return null;
        }));
    }

    // ----- permissions, places, inventories -----

    private static void perm(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 0);
        if (args.length < 2) throw new Refused("perm <name> <node> [true|false|unset]");
        String value = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "true";
        String node = args[1].toLowerCase(Locale.ROOT);
        switch (value) {
            case "true", "false" -> player.permissions.put(node, value.equals("true"));
            case "unset" -> player.permissions.remove(node);
            default -> throw new Refused("perm value is true, false or unset");
        }
        player.permissionsChanged();
        StandInServer.print("server", player.getName() + " " + node + " = " + value);
    }

    private static void move(StandInServer server, StandInPlayer player, String[] args) {
        Location from = player.getLocation();
        Location to = place(server, from, args);
        player.moveTo(to);
        StandInServer.print("server", player.getName() + " is at " + where(to));
        if (from.getWorld() != to.getWorld()) server.plugins.callEvent(new PlayerChangedWorldEvent(player));
    }

    private static void click(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 0);
        Inventories.View view = player.view();
        if (view == null) throw new Refused(player.getName() + " has no inventory open");
        int slot = number(args, 1);
        if (slot < 0 || slot >= view.top().getSize() + 36) throw new Refused("slot " + slot + " is outside the view");
        ClickType type;
        try {
            type = args.length > 2 ? ClickType.valueOf(args[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        } catch (IllegalArgumentException bad) {
            throw new Refused("click kind is left, right, shift_left, shift_right or middle");
        }
        server.plugins.callEvent(new InventoryClickEvent(view, slot, type));
    }

    private static void give(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 0);
        Material type = args.length > 1 ? Material.matchMaterial(args[1]) : null;
        if (type == null) throw new Refused("give <name> <material> [amount] [slot]; known materials: " + new TreeSet<>(Arrays.stream(Material.values()).map(m -> m.name().toLowerCase(Locale.ROOT)).toList()));
        int amount = args.length > 2 ? number(args, 2) : 1;
        int slot = args.length > 3 ? number(args, 3) : 0;
        player.getInventory().setItem(slot, new ItemStack(type, amount));
        StandInServer.print("server", player.getName() + " has " + Inventories.text(player.getInventory().getItem(slot)) + " in slot " + slot);
    }

    // ----- deaths and advancements -----

    private static void death(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 0);
        String text = args.length > 1 ? rest(args, 1) : player.getName() + " died";
        // The player counts as dead only while the event runs; unlike a real server, no respawn
        // follows and nothing is dropped.
        player.dead = true;
        PlayerDeathEvent event = new PlayerDeathEvent(player, Component.text(text));
        server.plugins.callEvent(event);
        if (event.deathMessage() != null) {
            server.online.values().forEach(p -> p.sendMessage(event.deathMessage()));
            server.console.sendMessage(event.deathMessage());
        }
        player.dead = false;
    }

    private static void advancement(StandInServer server, String[] args) {
        StandInPlayer player = player(server, args, 0);
        if (args.length < 2) throw new Refused("advancement <name> <key> [title]");
        String[] key = args[1].contains(":") ? args[1].split(":", 2) : new String[]{"minecraft", args[1]};
        String title = rest(args, 2);
        Advancement done = new Advancement(new NamespacedKey(key[0], key[1]), new Advancement.Display(Component.text(title), true));
        server.plugins.callEvent(new PlayerAdvancementDoneEvent(player, done));
        // Unlike Paper, which broadcasts the done event's message and announces only when the
        // advancement's display asks for it, this line is fixed and is always sent, whatever the
        // listeners changed.
        Component line = Component.text(player.getName() + " has made the advancement [" + (title.isEmpty() ? key[1] : title) + "]");
        server.online.values().forEach(p -> p.sendMessage(line));
        server.console.sendMessage(line);
    }

    // ----- waiting -----

    private static void waitFor(StandInServer server, String[] args) {
        if (args.length == 0 || !args[0].matches("\\d+[ts]?")) throw new Refused("wait <n>[t|s]: ticks, or seconds with s");
        long n = Long.parseLong(args[0].replaceAll("\\D", ""));
        long ticks = args[0].endsWith("s") ? n * 20 : n;
        CompletableFuture<Void> waited = new CompletableFuture<>();
        server.hold(waited);
        server.scheduler.runTaskLater(null, () -> waited.complete(null), ticks);
    }
}
