/*
 * Gives every player a tab bar over the chat: "all", one tab per channel they read, an optional
 * Discord tab and one tab per private conversation. Each player's TabBook holds the state; this
 * class feeds it arrivals, asks it whether a line is hidden and renders the bar as a clickable chat
 * line (sendLine), redrawn by tick when the book says it is due. A selected private tab turns typed
 * chat into private messages (routePrivate). The chat listeners call hides, arrived and
 * routePrivate off the server thread, so every book is used under its own lock and the settings
 * read from configure are volatile.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The per-player chat tabs ({@code chat-tabs}): which lines show, what is unread, and where typed
 * chat goes while a private tab is open.
 */
final class ChatTabs {

    /** One tab of a player's bar. */
    record Tab(String key, String label, TextColor colour, int unread, TabBook.Mark mark) {}

    static final TextColor DISCORD_COLOUR = TextColor.color(0x5865F2);
    static final TextColor PM_COLOUR = TextColor.color(0xFF77CC);

    private final ChatPlugin plugin;
    private final Map<UUID, TabBook> books = new ConcurrentHashMap<>();

    /** The open tab hides lines that are not its own. */
    volatile boolean filter = true;
    /** Marked tabs blink in the HUD and dock. */
    volatile boolean blink = true;
    /** Lines start with a clickable channel or private icon. */
    volatile boolean lineIcons = true;
    /** Clicking a name opens a private tab with that player. */
    volatile boolean lineActions = true;
    /** A click on a message body copies its text. */
    private volatile boolean copy = true;
    /** Mentions show in every tab (private lines always do). */
    private volatile boolean privateLeak = true;
    private volatile int redrawLines = 8;
    private volatile long redrawTicks = 100;
    private volatile int maxPrivate = 5;
    private volatile int maxCount = 99;
    private volatile String channelIcon = "\u25cf";
    private volatile String pmIcon = "\u2709";
    private volatile String discordChannel = "";

    ChatTabs(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Reads {@code chat-tabs}; a missing section changes nothing. */
    void configure(ConfigurationSection section) {
        if (section == null) return;
        filter = section.getBoolean("filter", true);
        privateLeak = section.getBoolean("private-in-every-tab", true);
        blink = section.getBoolean("blink", true);
        lineIcons = section.getBoolean("line-icons", true);
        lineActions = section.getBoolean("line-actions", true);
        copy = section.getBoolean("copy-on-click", true);
        redrawLines = Math.clamp(section.getInt("redraw-after-lines", 8), 1, 100);
        redrawTicks = Math.clamp(section.getInt("redraw-min-seconds", 5), 1, 300) * 20L;
        maxPrivate = Math.clamp(section.getInt("max-private-tabs", 5), 1, 20);
        maxCount = Math.clamp(section.getInt("max-unread", 99), 1, 999);
        channelIcon = section.getString("channel-icon", "\u25cf");
        pmIcon = section.getString("pm-icon", "\u2709");
        discordChannel = section.getString("discord-channel", "").trim().toLowerCase(Locale.ROOT);
    }

    /** Whether the tabs are switched on (and chat with them). */
    boolean active() {
        ChatService service = plugin.service();
        Settings settings = service == null ? null : service.settings();
        return settings != null && settings.active(Settings.Feature.CHAT_TABS);
    }

    /** Whether lines get icons, copy clicks or tab-writer clicks. */
    boolean decorates() {
        return active() && (lineIcons || lineActions || copy);
    }

    private TabBook book(UUID player) {
        return books.computeIfAbsent(player, id -> new TabBook());
    }

    private static long now() {
        return System.currentTimeMillis() / 50L;
    }

    void join(Player player) {
        book(player.getUniqueId());
    }

    void forget(UUID player) {
        books.remove(player);
    }

    /** The tab keys a line of this channel belongs to. */
    Set<String> keys(Channel channel) {
        String key = TabBook.channelKey(channel.id());
        return channel.id().equals(discordChannel()) ? Set.of(key, TabBook.DISCORD) : Set.of(key);
    }

    /** The channel behind the Discord tab, or null when there is none. */
    String discordChannel() {
        ChatService service = plugin.service();
        Channel channel = discordChannel.isEmpty() || service == null ? null
                : service.settings().channel(discordChannel);
        return channel == null ? null : channel.id();
    }

    /** Whether the viewer's open tab hides a line with these keys. */
    boolean hides(UUID viewer, Set<String> keys, boolean pm, boolean mention) {
        if (!filter || !active()) return false;
        TabBook book = books.get(viewer);
        if (book == null) return false;
        synchronized (book) {
            return !book.visible(keys, pm, mention, false, true, privateLeak);
        }
    }

    /** Counts a line in the viewer's tabs. */
    void arrived(UUID viewer, Set<String> keys, boolean pm, boolean mention, boolean own) {
        TabBook book = book(viewer);
        synchronized (book) {
            book.arrive(keys, pm, mention, own, filter, privateLeak, maxCount);
        }
    }

    /** A private message was sent: both sides get (or keep) a tab for the other. */
    void privateMessage(CommandSender from, CommandSender to) {
        if (!active()) return;
        conversation(from, to, true);
        conversation(to, from, false);
    }

    private void conversation(CommandSender viewer, CommandSender other, boolean own) {
        if (!(viewer instanceof Player player)) return;
        TabBook book = book(player.getUniqueId());
        synchronized (book) {
            book.openPm(other.getName(), maxPrivate);
            book.arrive(Set.of(TabBook.pmKey(other.getName())), true, false, own, filter, privateLeak, maxCount);
        }
        plugin.tabsChanged(player);
    }

    /** The player focused a channel: its tab opens, leaving any private tab. */
    void followFocus(Player player, Channel channel) {
        TabBook book = book(player.getUniqueId());
        synchronized (book) {
            if (book.selected().equals(TabBook.channelKey(channel.id()))) return;
            book.select(TabBook.channelKey(channel.id()));
        }
        plugin.tabsChanged(player);
        sendLine(player);
    }

    /**
     * /vchat tab: {@code all}, {@code discord}, a channel id (or {@code c.<id>}), {@code @name} (or
     * {@code p.<name>}) for a private tab, {@code x.p.<name>} to close one.
     */
    void select(Player player, String tab) {
        Lang lang = plugin.lang();
        TabBook book = book(player.getUniqueId());
        String lower = tab.trim().toLowerCase(Locale.ROOT);
        if (lower.startsWith(TabBook.CLOSE_PREFIX)) {
            synchronized (book) {
                book.closePm(lower.substring(TabBook.CLOSE_PREFIX.length()));
            }
        } else if (lower.startsWith("@") || TabBook.isPm(lower)) {
            String name = tab.trim().substring(lower.startsWith("@") ? 1 : TabBook.PM_PREFIX.length());
            String key = TabBook.pmKey(name);
            synchronized (book) {
                if (!book.hasPm(key)) {
                    Player target = Bukkit.getPlayerExact(name);
                    if (target == null || !player.canSee(target) && !player.hasPermission("vystormchat.seehidden")) {
                        lang.send(player, "player-not-found", "player", name);
                        return;
                    }
                    if (target.getUniqueId().equals(player.getUniqueId())) {
                        lang.send(player, "msg-self");
                        return;
                    }
                    book.openPm(target.getName(), maxPrivate);
                }
                book.select(key);
            }
        } else if (lower.equals(TabBook.ALL) || lower.equals(TabBook.DISCORD) && discordChannel() != null) {
            synchronized (book) {
                book.select(lower);
            }
            // Typed chat in the Discord tab goes to the channel bridged there.
            if (lower.equals(TabBook.DISCORD)) focusQuietly(player, plugin.service().settings().channel(discordChannel()));
        } else {
            Channel channel = plugin.service().settings().channel(
                    lower.startsWith(TabBook.CHANNEL_PREFIX) ? lower.substring(TabBook.CHANNEL_PREFIX.length()) : lower);
            if (channel == null || !channel.readable(player::hasPermission)) {
                lang.send(player, "tabs.unknown", "tab", tab);
                return;
            }
            synchronized (book) {
                book.select(TabBook.channelKey(channel.id()));
            }
            focusQuietly(player, channel);
        }
        plugin.tabsChanged(player);
        sendLine(player);
    }

    /** Typed chat follows the tab to a channel the player may write in. */
    private void focusQuietly(Player player, Channel channel) {
        if (channel != null && channel.writable(player::hasPermission) && !channel.equals(plugin.focus(player))) {
            plugin.focus(player, channel, false);
        }
    }

    /**
     * With a private tab open, typed chat goes to that player; a line starting with a channel's
     * quick prefix still goes to that channel.
     */
    boolean routePrivate(Player player, String raw) {
        if (!active()) return false;
        TabBook book = books.get(player.getUniqueId());
        if (book == null) return false;
        String name;
        synchronized (book) {
            name = TabBook.isPm(book.selected()) ? book.pmName(book.selected()) : null;
        }
        if (name == null) return false;
        Settings settings = plugin.service().settings();
        if (settings.enabled(Settings.Feature.QUICK_PREFIXES)
                && Channel.quickPrefix(settings.channels.values(), raw) != null) return false;
        plugin.tasks().now(() -> plugin.messages().send(player, name, raw));
        return true;
    }

    /** Whether a tab of the player carries a mark that blinks. */
    boolean blinking(UUID player) {
        if (!blink || !active()) return false;
        TabBook book = books.get(player);
        if (book == null) return false;
        synchronized (book) {
            return book.anyMention() || book.unreadTotal() > 0;
        }
    }

    /** The player's tabs in bar order: all, channels, Discord, private conversations. */
    List<Tab> tabs(Player player) {
        Lang lang = plugin.lang();
        String language = lang.language(player);
        TabBook book = book(player.getUniqueId());
        List<Channel> channels = ChatHud.channels(plugin, player);
        List<Tab> out = new ArrayList<>();
        synchronized (book) {
            out.add(tab(book, TabBook.ALL, text(lang, language, "tabs.all", "All"), NamedTextColor.WHITE));
            for (Channel channel : channels) {
                TextColor colour = Formats.color(channel.color());
                out.add(tab(book, TabBook.channelKey(channel.id()), channel.label(lang, language),
                        colour == null ? NamedTextColor.WHITE : colour));
            }
            if (discordChannel() != null) {
                out.add(tab(book, TabBook.DISCORD, text(lang, language, "tabs.discord", "Discord"), DISCORD_COLOUR));
            }
            for (String name : book.pmNames()) out.add(tab(book, TabBook.pmKey(name), "@" + name, PM_COLOUR));
        }
        return out;
    }

    private static Tab tab(TabBook book, String key, String label, TextColor colour) {
        return new Tab(key, label, colour, book.unread(key), book.mark(key));
    }

    private static String text(Lang lang, String language, String key, String fallback) {
        String value = lang.plain(language, key);
        return value == null || value.isBlank() ? fallback : value;
    }

    /** Sends the bar as one clickable chat line. */
    void sendLine(Player player) {
        Lang lang = plugin.lang();
        String language = lang.language(player);
        TextComponent.Builder line = Component.text();
        boolean first = true;
        for (Tab tab : tabs(player)) {
            if (!first) line.append(Component.text(" | ", NamedTextColor.DARK_GRAY));
            first = false;
            boolean selected = tab.mark() == TabBook.Mark.SELECTED;
            line.append(Component.text(selected ? "[" + tab.label() + "]" : tab.label(), tab.colour())
                    .decoration(TextDecoration.BOLD, selected)
                    .clickEvent(ClickEvent.runCommand("/vchat tab " + tab.key()))
                    .hoverEvent(HoverEvent.showText(lang.component(language, "tabs.hover-select", "tab", tab.label()))));
            if (tab.unread() > 0) {
                line.append(Component.text(" " + tab.unread(),
                        tab.mark() == TabBook.Mark.MENTION ? NamedTextColor.RED : NamedTextColor.GOLD));
            }
            if (TabBook.isPm(tab.key())) {
                line.append(Component.text(" \u00d7", NamedTextColor.GRAY)
                        .clickEvent(ClickEvent.runCommand("/vchat tab " + TabBook.CLOSE_PREFIX + tab.key()))
                        .hoverEvent(HoverEvent.showText(lang.component(language, "tabs.hover-close", "tab", tab.label()))));
            }
        }
        plugin.core().compat().platform().sendMessage(player, line.build());
        TabBook book = book(player.getUniqueId());
        synchronized (book) {
            book.lineSent(now());
        }
    }

    /** Redraws the bar of everyone whose book says it is due (once a second). */
    void tick() {
        if (!active()) return;
        long now = now();
        for (Player player : Bukkit.getOnlinePlayers()) {
            TabBook book = books.get(player.getUniqueId());
            if (book == null) continue;
            boolean due;
            synchronized (book) {
                due = book.due(now, redrawLines, redrawTicks);
            }
            if (due) sendLine(player);
        }
    }

    /** A body whose click copies the plain text. */
    Component copyable(String language, Component body, String plain) {
        if (!copy) return body;
        return Component.text().append(body)
                .clickEvent(ClickEvent.copyToClipboard(plain))
                .hoverEvent(HoverEvent.showText(plugin.lang().component(language, "tabs.hover-copy")))
                .build();
    }

    /** The line icon of a channel: a click opens its tab. */
    Component icon(String language, Channel channel) {
        TextColor colour = Formats.color(channel.color());
        return Component.text(channelIcon + " ", colour == null ? NamedTextColor.WHITE : colour)
                .clickEvent(ClickEvent.runCommand("/vchat tab " + TabBook.channelKey(channel.id())))
                .hoverEvent(HoverEvent.showText(plugin.lang().component(language, "tabs.hover-channel",
                        "channel", channel.label(plugin.lang(), language))));
    }

    String pmIcon() {
        return pmIcon;
    }

    /** A finished channel line from outside (Discord, network) with the channel icon in front. */
    Component decorateChannelLine(Player player, Channel channel, Component line) {
        if (!lineIcons) return line;
        return Component.text().append(icon(plugin.lang().language(player), channel)).append(line).build();
    }

    /** A click that opens a private tab with the named player. */
    static ClickEvent writeTo(String name) {
        return ClickEvent.runCommand("/vchat tab @" + name);
    }
}
