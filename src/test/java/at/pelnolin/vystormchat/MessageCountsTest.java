/*
 * The messages ranking's order and limit, and an unreadable message-counts.yml moved aside and never
 * overwritten by the empty ranking.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MessageCountsTest {

    @Test
    void rankingOrderAndBrokenFile() throws Exception {
        Path dir = Files.createTempDirectory("counts");
        Path file = dir.resolve("message-counts.yml");
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        // Five entries: bob 5, Alice 5, one with no name and 9, zed with a negative count, and a
        // key that is not a UUID.
        Files.writeString(file, "players:\n  " + a + ": {name: bob, messages: 5}\n  " + b
                + ": {name: Alice, messages: 5}\n  " + c + ": {messages: 9}\n  " + UUID.randomUUID()
                + ": {name: zed, messages: -3}\n  not-a-uuid: {name: x, messages: 50}\n");
        // Runnable::run runs each task handed to it on the calling thread, so file effects can be
        // checked as soon as a call returns.
        MessageCounts counts = new MessageCounts(file, Logger.getLogger("test"), Runnable::run, ReportStoreTest.FILES);
        counts.load();
        // Highest count first, and the two 5s put Alice before bob; the nameless entry shows as
        // the first 8 characters of its UUID, while the negative count and the bad key are left
        // out.
        assertEquals(List.of(c.toString().substring(0, 8) + " 9", "Alice 5", "bob 5"),
                counts.top(10).stream().map(s -> s.name() + " " + s.messages()).toList());
        // The limit cuts the three ranked players down to two.
        assertEquals(2, counts.top(2).size());

        // The YAML no longer parses, so load moves the file aside under a .corrupt- name and does
        // not read it.
        Files.writeString(file, "players: [unclosed\n");
        counts.load();
        assertFalse(Files.exists(file));
        try (var files = Files.list(dir)) {
            assertEquals(1, files.filter(p -> p.getFileName().toString().startsWith("message-counts.yml.corrupt-")).count());
        }
        // An empty YamlConfiguration leaves Settings on its defaults; its default channel is all
        // that count needs here.
        Channel global = new Settings(new YamlConfiguration(), Logger.getLogger("test")).defaultChannel();
        counts.count(a, "bob", global);
        assertEquals(1, counts.messages(a));
        // Even with one message counted in memory, flush after the corrupt load writes no new
        // message-counts.yml.
        counts.flush();
        assertFalse(Files.exists(file));
    }
}
