/*
 * DiscordConfig's parsing: webhook URLs and channel ids checked (a malformed value is dropped, the rest of
 * the channel kept), loopback webhooks only when allowed, case-free lookup, queue-size clamp, blocked users.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Parses the discord section with loopback webhooks refused (strict) and then allowed (local),
 * using the same YAML.
 */
class DiscordConfigTest {

    @Test
    void channelsWebhooksAndLimits() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        // Global has a valid webhook and a malformed id. Trade has a loopback webhook and a padded
        // id. Broken's webhook is on a non-Discord host.
        config.loadFromString("""
                channels:
                  Global: {webhook: " https://discord.com/api/webhooks/12345/abcdefghij ", discord-id: "x1"}
                  trade: {webhook: "http://127.0.0.1:8080/hook", discord-id: " 222222 "}
                  broken: {webhook: "https://evil.example/api/webhooks/12345/abcdefghij"}
                queue-size: 3
                blocked-users: [" 123456 ", "1234"]
                """);
        // A silent logger, since the dropped values produce warnings.
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        DiscordConfig strict = new DiscordConfig(config, log, false);
        // Channel keys are lowercased. Broken is dropped because nothing valid is left, while
        // trade stays with only its id.
        assertEquals(List.of("global", "trade"), List.copyOf(strict.links.keySet()));
        // The webhook is trimmed and "x1" is dropped as an id. Lookup by "GLOBAL" finds the same
        // link.
        assertEquals("https://discord.com/api/webhooks/12345/abcdefghij|", strict.link("GLOBAL").webhook() + "|"
                + strict.link("global").discordId());
        // The padded id is trimmed for lookup. The loopback webhook is empty under strict parsing.
        assertEquals("trade|", strict.byDiscordId("222222").channel() + "|" + strict.link("trade").webhook());
        // A queue size of 3 is raised to 10. "1234" is not kept as a blocked user, while " 123456
        // " is trimmed.
        assertEquals(10, strict.queueSize);
        assertEquals(Set.of("123456"), strict.blockedUsers);

        // 9000 is over the limit and clamped to 5000.
        config.set("queue-size", 9000);
        DiscordConfig local = new DiscordConfig(config, log, true);
        assertEquals("http://127.0.0.1:8080/hook", local.link("trade").webhook());
        assertEquals(5000, local.queueSize);
    }
}
