/*
 * What the plugin posts to Discord, checked at the Discord stand-in: channel lines by webhook (name and
 * avatar) and by bot, the event posts, the reports webhook, the bot's player-count presence; a 429 is waited
 * out and a 404 stops the route until /vchat reload. start() is shared by the other Discord tests.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import standin.discord.DiscordStandIn;
import standin.server.StandInServer;

/**
 * Also holds the helpers discord(), start() and BRIDGE, which the other Discord tests reuse.
 */
class DiscordOutboundTest {

    /** The bridge every Discord test starts from: global by webhook 111111 and bot channel 222222. */
    static final String BRIDGE = """
            discord:
              enabled: true
              bot-token: standin-bot-token
              channels:
                global: {webhook: WEBHOOK, discord-id: "222222"}
              bot: {enabled: true}
            """;

    private DiscordStandIn discord;
    private StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        if (discord != null) discord.stop();
    }

    /**
     * Starts the Discord stand-in and a server whose config.yml is the bundled one with BRIDGE and the given
     * YAML merged in (WEBHOOK and REPORTS become the stand-in's webhooks 111111 and 333333).
     */
    static StandInServer start(DiscordStandIn discord, String yaml, String... options) throws IOException {
        Yaml parser = new Yaml();
        Map<String, Object> config;
        // Begins from the plugin's bundled config.yml, loaded as a classpath resource.
        try (InputStream bundled = ChatBootstrap.class.getResourceAsStream("/config.yml")) {
            config = parser.load(bundled);
        }
        // BRIDGE is merged first and the test's YAML second, so the test's keys override the
        // bridge's keys.
        for (String part : new String[] {BRIDGE, yaml}) {
            merge(config, parser.load(part.replace("WEBHOOK", discord.webhook("111111"))
                    .replace("REPORTS", discord.webhook("333333"))));
        }
        // Each call gets a new temporary server folder, with config.yml written where the plugin
        // reads it (plugins/VystormChat).
        Path dir = Files.createTempDirectory("vchat");
        Path folder = Files.createDirectories(dir.resolve("plugins/VystormChat"));
        Files.writeString(folder.resolve("config.yml"), parser.dump(config));
        return Servers.start(dir, options);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        if (from == null) return;
        from.forEach((key, value) -> {
            if (value instanceof Map<?, ?> inner && into.get(key) instanceof Map<?, ?> there) {
                merge((Map<String, Object>) there, (Map<String, Object>) inner);
            } else {
                into.put(key, value);
            }
        });
    }

    static DiscordStandIn discord() throws IOException {
        return DiscordStandIn.start(0, DiscordStandIn.TOKEN, text -> StandInServer.print("discord", text));
    }

    @Test
    void chatLineByWebhookWithNameAndAvatar() throws IOException {
        discord = discord();
        server = start(discord, "");
        server.send("join bob");
        server.send("bob: hello discord");
        // The first line is awaited only by its "also posted to Discord" notice to bob. The second
        // send of the same text is the one checked at the webhook.
        server.await("\\[bob\\] .*also posted to Discord");
        server.send("bob: hello discord");
        // The webhook post must carry the player's name and an avatar URL that holds a
        // 36-character UUID at size 128.
        server.await("\\[discord\\] webhook 111111 bob \\(https://mc-heads\\.net/avatar/[0-9a-f-]{36}/128\\): hello discord");
    }

    @Test
    void chatLineByBotAndPlayerCountPresence() throws IOException {
        discord = discord();
        // The trade channel has a discord-id and no webhook, so its lines go out by bot. With
        // --max-players=7 the presence reads 0/7 at start.
        server = start(discord, """
                discord:
                  channels: {trade: {discord-id: "444444"}}
                  bot: {player-count: {enabled: true}}
                """, "--max-players=7");
        server.await("\\[discord\\] presence online: 0/7 players online");
        server.send("join bob");
        server.send("bob: /tc wood for sale");
        server.await("\\[bob\\] .*also posted to Discord");
        server.send("bob: /tc wood for sale");
        server.await("\\[discord\\] bot 444444: \\*\\*bob\\*\\*: wood for sale");
    }

    @Test
    void eventPostsFromStartToStop() throws IOException {
        discord = discord();
        server = start(discord, """
                discord:
                  events:
                    join: {enabled: true}
                    leave: {enabled: true}
                    first-join: {enabled: true}
                    death: {enabled: true}
                    advancement: {enabled: true}
                    server-start: {enabled: true}
                    server-stop: {enabled: true}
                """);
        server.await("\\[discord\\] webhook 111111: The server has started\\.");
        server.send("join bob");
        // The first join gives the first-time text. After quitting and joining again, the same
        // player gets the normal join text.
        server.await("\\[discord\\] webhook 111111: \\*\\*bob\\*\\* joined for the first time!");
        server.send("quit bob");
        server.await("\\[discord\\] webhook 111111: \\*\\*bob\\*\\* left the server\\.");
        server.send("join bob");
        server.await("\\[discord\\] webhook 111111: \\*\\*bob\\*\\* joined the server\\.");
        server.send("death bob bob fell from a high place");
        server.await("\\[discord\\] webhook 111111: bob fell from a high place");
        server.send("advancement bob story/mine_diamond");
        server.await("\\[discord\\] webhook 111111: \\*\\*bob\\*\\* made the advancement \\*\\*Mine diamond\\*\\*\\.");
        // The server is stopped here so that the stop post can be checked. The field is cleared to
        // keep @AfterEach from stopping it again.
        server.stop();
        server = null;
        assertTrue(discord.received().contains("webhook 111111: The server has stopped."), discord.received().toString());
    }

    @Test
    void reportByTheReportsWebhook() throws IOException {
        discord = discord();
        server = start(discord, "discord: {reports: {enabled: true, webhook: REPORTS}}");
        server.send("join alice");
        server.send("join bob");
        server.send("bob: /vchat report alice spamming *all* day");
        // The asterisks in the report reason must reach the reports webhook as escaped \*
        // characters.
        server.await("\\[discord\\] webhook 333333: Report by bob against alice: spamming \\\\\\*all\\\\\\* day");
    }

    @Test
    void rateLimitIsWaitedOutAndA404StopsTheRouteUntilReload() throws IOException {
        discord = discord();
        server = start(discord, "");
        server.send("join alice op");
        server.send("alice: first");
        server.await("\\[alice\\] .*also posted to Discord");
        server.send("discord fail 429 1");
        server.send("alice: one");
        server.await("\\[discord\\] answered 429 to webhook 111111");
        // The clock starts only after the 429 line has been seen. The measured gap is therefore
        // shorter than the real wait, which is why the check allows 0.8 s.
        long limited = System.nanoTime();
        server.await("\\[discord\\] webhook 111111 alice .*: one");
        assertTrue(System.nanoTime() - limited >= 800_000_000L, "retried before retry_after");

        // After the 404, "three" is sent while the global webhook route is stopped. /vchat discord
        // then has to report it as the last error.
        server.send("discord fail 404");
        server.send("alice: two");
        server.await("\\[discord\\] answered 404 to webhook 111111");
        server.send("alice: three");
        server.send("vchat discord");
        server.await("\\[console\\] Last error: Stopped: webhook of channel global\\.");
        server.send("vchat reload");
        server.send("alice: four");
        server.await("\\[discord\\] webhook 111111 alice .*: four");
        assertTrue(discord.received().stream().noneMatch(line -> line.endsWith(": three")), discord.received().toString());
    }
}
