/*
 * DiscordBridge's rules: which channel mappings may be bridged, the order the bot token is looked for in, and
 * which gateway messages become lines in game (own, webhook, bot and system posts, other types, unbridged
 * channels and empty messages stay out; a reply gets its prefix), and that each new bot session is told the
 * player count.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The bridge runs on a stubbed host, a fake gateway connector and a settable clock, so no network
 * or server is needed.
 */
class DiscordBridgeTest {

    /**
     * Returned for every environment lookup. It stays null until the token-order case sets it.
     */
    private String env;
    /**
     * The host's data folder, where the token file is looked for. Null until a temp folder is
     * made.
     */
    private Path folder;
    /**
     * The bridge's clock, read through the supplier passed to its constructor. Tests set it before
     * pulse.
     */
    private long now;
    /**
     * Captured when the bridge connects, so tests can feed gateway frames in by hand.
     */
    private DiscordGateway.Events gateway;
    /**
     * Every frame the bridge sends over the fake socket, in order.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * The stubbed host drops main and async tasks. text returns the key plus its parameters, so
     * replies can be asserted by key. Only "all.read" counts as a public permission.
     */
    private final DiscordBridge bridge = new DiscordBridge(new DiscordBridge.Host() {
        public void main(Runnable task) { }
        public void async(Runnable task) { }
        public String text(String key, Object... p) { return key + Arrays.toString(p); }
        public boolean publicPermission(String permission) { return permission.equals("all.read"); }
        public Path dataFolder() { return folder; }
        public String environment(String name) { return env; }
        public boolean pluginPresent(String name) { return false; }
        public int onlinePlayers() { return 0; }
        public int maxPlayers() { return 0; }
        public void show(DiscordBridge.Line line, Component rendered, String consoleText) { }
        public Logger log() { return Logger.getLogger("DiscordBridgeTest"); }
    }, (m, u, h, b) -> null, (uri, events) -> {
        gateway = events;
        events.opened(new DiscordGateway.Socket() {
            @Override public void send(String text) { sent.add(text); }

            @Override public void close(int code, String reason) { }
        });
    }, () -> now, null, null);

    /**
     * Builds six game channels and seven Discord mappings. The bot value is pasted into the YAML,
     * so a caller can pass extra keys such as player-count.
     */
    private Settings configure(String bot) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("""
                channels:
                  global: {}
                  local: {scope: local}
                  staff: {read-permission: staff.read}
                  open: {read-permission: all.read}
                  asked: {read-permission: staff.read}
                  ask: {forward-command: helpop}
                discord:
                  enabled: true
                  bot-token: "Bot cfg"
                  channels:
                    global: {discord-id: "100001"}
                    local: {discord-id: "100002"}
                    staff: {discord-id: "100003"}
                    open: {discord-id: "100004"}
                    asked: {discord-id: "100005", allow-restricted: true}
                    ask: {discord-id: "100006"}
                    gone: {discord-id: "100007"}
                """ + "  bot: {enabled: " + bot + "}\n");
        Logger log = Logger.getLogger("DiscordBridgeTest");
        log.setUseParentHandlers(false);
        Settings settings = new Settings(config, log);
        bridge.configure(settings);
        return settings;
    }

    @Test
    void bridgedChannelsAndTokenOrder() throws Exception {
        // Only three mappings are bridged. Local is local-scoped and staff needs a non-public read
        // permission. Asked needs one too but has allow-restricted, ask forwards a command, and
        // gone has no game channel.
        configure("true");
        assertEquals("global (bot) <-> 100001, open (bot) <-> 100004, asked (bot) <-> 100005",
                bridge.status().webhooks());
        // The "Bot " prefix is stripped from the config token, and scrub hides the token wherever
        // it appears.
        assertEquals("CONFIG ***", bridge.tokenSource() + " " + bridge.scrub("cfg"));
        folder = Files.createTempDirectory("vchat");
        // In the token file, comment and blank lines are skipped and the first real line is
        // trimmed. Its lowercase "bot" prefix is stripped too, and only "filed" is hidden by
        // scrub.
        Files.writeString(folder.resolve(DiscordBridge.TOKEN_FILE), "# token\n\n  bot  filed \nother\n");
        // The token file now takes precedence over config.yml.
        configure("true");
        assertEquals("FILE *** other", bridge.tokenSource() + " " + bridge.scrub("filed other"));
        // The environment value wins over both, once it is trimmed and its prefix is stripped.
        env = " Bot envtok ";
        configure("true");
        assertEquals("ENVIRONMENT ***", bridge.tokenSource() + " " + bridge.scrub("envtok"));
    }

    @Test
    void onlyMembersMessagesInBridgedChannelsAreAccepted() throws Exception {
        Settings settings = configure("true");
        // The content " hi " is trimmed. "42" is the bot's own user id passed to accept.
        String base = "{channel_id: '100001', type: 0, content: ' hi ', author: {id: '7', username: 'ann'}}";
        DiscordBridge.Line line = bridge.accept(settings, message(base, ""), "42", 0L);
        assertEquals("global ann: hi", line.channel().id() + " " + line.name() + ": " + line.text());
        // A type 19 reply with a referenced message is wrapped in the discord.reply text, with the
        // replied-to author's name.
        assertEquals("discord.reply[name, bo] hi", bridge.accept(settings, message(base,
                "type: 19, referenced_message: {author: {id: '8', username: 'bo'}}"), "42", 0L).text());
        // Each override must be refused: a webhook post, the bot's own id, a bot author, a system
        // author, another message type, the unbridged local channel, or blank content.
        for (String other : new String[] {"webhook_id: '5'", "author: {id: '42'}", "author: {id: '9', bot: true}",
                "author: {id: '9', system: true}", "type: 7", "channel_id: '100002'", "content: '  '"}) {
            assertNull(bridge.accept(settings, message(base, other), "42", 0L), other);
        }
        // With the bot disabled, even a valid message is not accepted.
        assertNull(bridge.accept(configure("false"), message(base, ""), "42", 0L));
    }

    @Test
    void everyNewBotSessionIsToldThePlayerCount() throws Exception {
        // The second session starts 30 000 ms after the first, so a player-count update sent in
        // one session must not hold back the next.
        for (long at : new long[] {100_000, 130_000}) {
            configure("true, player-count: {enabled: true}");
            // Hello (op 10) with a very long heartbeat interval, followed by READY with user 42,
            // makes a fresh session.
            gateway.text("{\"op\":10,\"d\":{\"heartbeat_interval\":1000000}}");
            gateway.text("{\"op\":0,\"t\":\"READY\",\"s\":1,\"d\":{\"session_id\":\"S\",\"user\":{\"id\":\"42\"}}}");
            // Frames sent during the handshake are cleared, so only what pulse sends is counted.
            sent.clear();
            now = at;
            bridge.pulse();
            // Exactly one presence update (op 3) per session.
            assertEquals(1, sent.stream().filter(text -> text.startsWith("{\"op\":3,")).count(), sent::toString);
            // Turning the bot off ends the session, so the next round starts a new one.
            configure("false");
        }
    }

    /**
     * Gson's lenient parser accepts the single quotes and bare keys. Each override key replaces
     * the whole top-level value, so an author override drops the base author's username.
     */
    private static JsonObject message(String base, String override) {
        JsonObject message = JsonParser.parseString(base).getAsJsonObject();
        JsonParser.parseString("{" + override + "}").getAsJsonObject().entrySet()
                .forEach(e -> message.add(e.getKey(), e.getValue()));
        return message;
    }
}
