/*
 * The timed broadcast from announcements.yml, and /vchat announcements: the list and editor dialogs
 * (save, pause, send now, delete).
 */
package at.pelnolin.vystormchat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Runs the whole announcement cycle on one server, then checks the stored file only after the
 * server has stopped.
 */
class AnnouncementsTest {

    @Test
    void announcementsBroadcastAndAreEditedInDialogs() throws Exception {
        Path dir = Files.createTempDirectory("vchat");
        Path store = dir.resolve("plugins/VystormChat/announcements.yml");
        Files.createDirectories(store.getParent());
        // The one stored entry has id 3, a one-minute period and a last-broadcast of 0; the final
        // check needs that value rewritten, so the timed send must happen while the server runs.
        Files.writeString(store, "announcements:\n  3:\n    text: Vote for us\n    minutes: 1\n    last-broadcast: 0\n");
        StandInServer server = Servers.start(dir);
        try {
            server.send("join alice op");
            server.send("join bob");
            // Allows up to 40 seconds for the timed send to reach bob, who joined without op.
            server.await("\\[bob\\] \\[Info\\] Vote for us", Duration.ofSeconds(40));
            server.send("alice: /vchat announcements");
            server.await("\\[alice\\] dialog: button 1: #3 every 1 min: Vote for us");
            server.send("dialog alice 2");
            server.await("\\[alice\\] dialog: New announcement");
            // At the next step the list label reads plain "Welcome home", without the gold tag.
            server.send("dialog alice input text Welcome <gold>home");
            server.send("dialog alice input minutes 5");
            server.send("dialog alice 1");
            // The new entry is numbered #4, after the stored #3.
            server.await("\\[alice\\] Announcement #4 saved\\.");
            server.await("\\[alice\\] dialog: button 2: #4 every 5 min: Welcome home");
            server.send("dialog alice 2");
            server.await("\\[alice\\] dialog: button 2: Pause");
            // Pause leads back to the list, where the entry is now marked paused.
            server.send("dialog alice 2");
            server.await("\\[alice\\] dialog: button 2: #4 \\(paused\\): Welcome home");
            server.send("dialog alice 2");
            server.await("\\[alice\\] dialog: button 3: Send now");
            server.send("dialog alice 3");
            server.await("\\[alice\\] dialog: Welcome home — all worlds");
            // Confirming the send reaches bob even though the entry is paused.
            server.send("dialog alice 1");
            server.await("\\[bob\\] \\[Info\\] Welcome home");
            server.send("dialog alice 2");
            server.await("\\[alice\\] dialog: button 4: Delete");
            server.send("dialog alice 4");
            server.await("\\[alice\\] dialog: Delete this announcement\\? Welcome home");
            server.send("dialog alice 1");
            server.await("\\[alice\\] Announcement #4 deleted\\.");
        } finally {
            server.stop();
        }
        // Read after stop: #3 must remain, #4 must be gone, and the broadcast must have replaced
        // last-broadcast: 0.
        String saved = Files.readString(store);
        if (!saved.contains("Vote for us") || saved.contains("Welcome") || saved.contains("last-broadcast: 0"))
            throw new AssertionError(saved);
    }
}
