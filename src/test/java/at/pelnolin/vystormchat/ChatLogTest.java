/*
 * The chat log writes logs/chat-YYYY-MM-DD.log, goes on in a new part past log.max-file-mb
 * and deletes day files older than log.keep-days.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class ChatLogTest {

    @Test
    void daysPartsAndCleanup() throws Exception {
        Path dir = Files.createTempDirectory("vchat");
        // The config is edited before the start: the part cap drops to 0.1 MB and the day files
        // are kept for 3 days.
        NetworkChatTest.config(dir, "max-file-mb: 10", "max-file-mb: 0.1", "keep-days: 30", "keep-days: 3");
        Path logs = Files.createDirectories(dir.resolve("plugins/VystormChat/logs"));
        LocalDate today = LocalDate.now();
        // A file 4 days old is outside the 3-day window and must be deleted, while the 3-day-old
        // file must stay.
        Path old = Files.createFile(logs.resolve("chat-" + today.minusDays(4) + ".log"));
        Path kept = Files.createFile(logs.resolve("chat-" + today.minusDays(3) + ".log"));
        // Part 0 of today just under the 0.1 MB cap: the first line fills it, the second opens part 1.
        Files.writeString(logs.resolve("chat-" + today + ".log"), "x".repeat(104_857 - 40) + "\n");
        // Today's part 0 is written before the start, so the server appends to a nearly full file.
        StandInServer server = Servers.start(dir);
        try {
            server.send("join alice");
            server.send("alice: first line");
            server.send("alice: second line");
            // This only proves the chat was delivered. The log file is then polled for up to 10
            // seconds because the line may reach disk later.
            server.await("\\[alice\\] .*second line");
            Path part = logs.resolve("chat-" + today + ".1.log");
            long end = System.currentTimeMillis() + 10_000;
            // The loop ends only when both hold: the old day file is gone and part 1 holds the
            // second line.
            while (Files.exists(old) || !(Files.exists(part) && Files.readString(part).contains("[global] alice: second line"))) {
                assertTrue(System.currentTimeMillis() < end, "old file kept or no second part with the line");
                Thread.sleep(50);
            }
            // The first line went into part 0 before the cap was passed.
            assertTrue(Files.readString(logs.resolve("chat-" + today + ".log")).contains("[global] alice: first line"));
            assertTrue(Files.exists(kept));
        } finally {
            server.stop();
        }
    }
}
