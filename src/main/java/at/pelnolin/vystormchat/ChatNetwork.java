/*
 * Relays lines of NETWORK-scope channels between servers over Core's network. after encodes a
 * delivered line and broadcasts it on CHANNEL; a line from another server is decoded on the
 * network's thread and shown on the server thread the way DiscordEvents.show shows a Discord line:
 * ignores, the channel's reach, history, tabs, keyword alerts, the console and the chat log. The
 * wire form follows TabWire: a version byte, a type byte, then the channel id, the sender's UUID
 * as two longs, an ignore-exempt flag, the sender's name and the text as clipped modified UTF-8.
 * Nothing ticks this class, so start adds its own once-a-second watch that subscribes again when
 * Core's network comes up after start.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Network chat ({@code network-chat}): what is said in a NETWORK channel here is heard in the
 * same channel on every other server of the network.
 */
final class ChatNetwork {

    static final String CHANNEL = "vystormchat:chat";
    static final int VERSION = 1;
    /** Maximum length of the name and channel id, in characters. */
    static final int MAX_NAME = 64;
    /** Maximum length of the text, in characters. */
    static final int MAX_TEXT = 1024;
    static final String DEFAULT_FORMAT =
            "<channel> <dark_gray>[<server>]</dark_gray> <name><dark_gray>:</dark_gray> <message>";

    enum Type { LINE }

    /** Transport the lines are exchanged over. */
    interface Link {
        boolean connected();

        String serverName();

        void broadcast(String channel, byte[] payload);

        AutoCloseable subscribe(String channel, BiConsumer<String, byte[]> receiver);
    }

    /** A decoded line. */
    record Line(String channel, UUID sender, boolean exempt, String name, String text) {}

    private final ChatPlugin plugin;
    private final Link link;
    private volatile String format = DEFAULT_FORMAT;
    private volatile boolean running;
    private AutoCloseable subscription;
    private boolean wasConnected;
    private boolean watching;

    ChatNetwork(ChatPlugin plugin, Link link) {
        this.plugin = plugin;
        this.link = link;
    }

    /** Reads {@code network-chat}; a missing section keeps the default format. */
    void configure(ConfigurationSection section) {
        format = section == null ? DEFAULT_FORMAT : section.getString("format", DEFAULT_FORMAT);
    }

    synchronized void start() {
        if (running) return;
        running = true;
        subscription = link.subscribe(CHANNEL, this::receive);
        wasConnected = link.connected();
        if (!watching) {
            watching = true;
            plugin.tasks().timer(20L, 20L, this::watch);
        }
    }

    synchronized void stop() {
        running = false;
        close();
    }

    /** A network that (re)connected since the last pass gets a fresh subscription. */
    private synchronized void watch() {
        if (!running) return;
        boolean connected = link.connected();
        if (connected && !wasConnected) {
            close();
            subscription = link.subscribe(CHANNEL, this::receive);
        }
        wasConnected = connected;
    }

    private void close() {
        if (subscription == null) return;
        try {
            subscription.close();
        } catch (Exception ignored) {
            // Closing is best effort.
        }
        subscription = null;
    }

    /** Sends a delivered NETWORK line to the other servers; may run off the server thread. */
    void after(Delivery delivery) {
        if (!running || delivery.channel.scope() != Channel.Scope.NETWORK
                || !delivery.settings.active(Settings.Feature.NETWORK_CHAT) || !link.connected()) return;
        link.broadcast(CHANNEL, encode(new Line(delivery.channel.id(), delivery.sender.getUniqueId(),
                delivery.sender.hasPermission("vystormchat.ignore.exempt"), delivery.sender.getName(),
                delivery.discordText())));
    }

    static byte[] encode(Line line) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            out.writeByte(Type.LINE.ordinal());
            text(out, line.channel(), MAX_NAME);
            out.writeLong(line.sender().getMostSignificantBits());
            out.writeLong(line.sender().getLeastSignificantBits());
            out.writeBoolean(line.exempt());
            text(out, line.name(), MAX_NAME);
            text(out, line.text(), MAX_TEXT);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible); // in-memory
        }
        return bytes.toByteArray();
    }

    private static void text(DataOutputStream out, String value, int max) throws IOException {
        // 1024 characters take at most 3072 bytes, far below writeUTF's limit.
        String clipped = value == null ? "" : value;
        out.writeUTF(clipped.length() > max ? clipped.substring(0, max) : clipped);
    }

    /** Decodes defensively: a foreign or corrupt payload is null, never an exception. */
    static Line decode(byte[] data) {
        if (data == null || data.length < 2 || data.length > (1 << 16)) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readUnsignedByte() != VERSION || in.readUnsignedByte() != Type.LINE.ordinal()) return null;
            String channel = read(in, MAX_NAME);
            UUID sender = new UUID(in.readLong(), in.readLong());
            boolean exempt = in.readBoolean();
            String name = read(in, MAX_NAME);
            String text = read(in, MAX_TEXT);
            return channel.isBlank() || name.isBlank() || text.isBlank() ? null
                    : new Line(channel, sender, exempt, name, text);
        } catch (IOException | RuntimeException broken) {
            return null;
        }
    }

    private static String read(DataInputStream in, int max) throws IOException {
        String value = in.readUTF();
        return value.length() > max ? value.substring(0, max) : value;
    }

    private void receive(String from, byte[] payload) {
        // Lines without a sender and our own echoes are dropped.
        if (!running || from == null || from.equalsIgnoreCase(link.serverName())) return;
        Line line = decode(payload);
        if (line != null) plugin.tasks().now(() -> show(from, line));
    }

    /** Shows a line from another server to everyone here who reads its channel. */
    void show(String server, Line line) {
        ChatService service = plugin.service();
        if (!running || service == null) return;
        Settings s = service.settings();
        Channel c = s.channel(line.channel());
        if (c == null || c.scope() != Channel.Scope.NETWORK || !s.active(Settings.Feature.NETWORK_CHAT)) return;
        // Name, server and message go in unparsed, so tags typed on the other server stay text.
        Component component = Formats.render(format, null,
                Placeholder.component("channel", Formats.render(c.tag(), null,
                        Placeholder.unparsed("channel_name", c.displayName()))),
                Placeholder.unparsed("channel_name", c.displayName()),
                Placeholder.unparsed("server", server),
                Placeholder.unparsed("name", line.name()),
                Placeholder.component("message", Component.text(line.text(), Formats.color(c.color()))));
        Component rendered = service.clientTab(c, component);
        PlatformCompatInterface platform = plugin.core().compat().platform();
        ChatTabs tabs = plugin.tabs();
        Set<String> keys = tabs == null ? Set.of() : tabs.keys(c);
        for (Player p : Bukkit.getOnlinePlayers()) {
            Profile prof = plugin.profiles().cached(p.getUniqueId());
            if (prof == null || prof.recovery) continue;
            if (s.ignoreEnabled && !line.exempt() && prof.ignores(line.sender())) continue;
            if (!DiscordEvents.receives(s, c, p::hasPermission, p.getWorld().getName(), prof)) continue;
            Component shown = DiscordEvents.arrive(plugin, p, c, keys, line.name(), line.text(), rendered);
            if (shown == null) continue;
            platform.sendMessage(p, shown);
            service.keywordAlerts.notify(plugin, p, prof, line.text(), line.name(), c);
        }
        if (s.consoleLog) platform.sendMessage(Bukkit.getConsoleSender(), component);
        plugin.chatLog().log(c.id(), "[" + server + "] " + line.name() + ": " + line.text());
    }
}
