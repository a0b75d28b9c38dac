/*
 * /mute and /unmute, /vchat mutes for a player and the console, the replace-confirm dialog, muted
 * commands, and mutes.yml read back after a restart.
 */
package at.pelnolin.vystormchat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class MuteTest {

    @Test
    void muteBlocksChatAndCommandsAndSurvivesARestart() throws Exception {
        // Both server runs share this folder, so mutes.yml written by the first run is read by the
        // second.
        Path dir = Files.createTempDirectory("vchat");
        StandInServer server = Servers.start(dir);
        try {
            server.send("join alice op");
            server.send("join bob");
            server.send("alice: /mute bob");
            // A mute without a time gets a usage hint instead of a mute.
            server.await("\\[alice\\] Give a time such as");
            server.send("alice: /mute nobody 1h");
            server.await("\\[alice\\] No player named nobody is known\\.");
            server.send("alice: /mute bob 10m spamming links");
            server.await("\\[bob\\] You are muted for 10m\\. Reason: spamming links");
            server.send("bob: hello");
            server.await("\\[bob\\] You are muted for");
            // none waits 300 ms to make sure alice never receives the muted line.
            server.none("\\[alice\\] .*bob » hello", Duration.ofMillis(300));
            // Muted players are also blocked from private-message commands such as /msg.
            server.send("bob: /msg alice psst");
            server.await("\\[bob\\] You are muted for");
            server.none("\\[alice\\] .*psst", Duration.ofMillis(300));
            server.send("alice: /vchat mutes");
            // Some seconds pass between the mute and this list, so the expected text allows
            // minutes with optional seconds.
            server.await("\\[alice\\]   > .*: bob \\(\\d+m( \\d+s)?\\)");
            server.send("alice: /mute bob 2h again");
            // Muting an already muted player opens a dialog showing the old reason and the new
            // time and reason; button 1 replaces the mute.
            server.await("\\[alice\\] dialog: bob — .+ spamming links → 2h again");
            server.send("dialog alice 1");
            server.await("\\[alice\\] Muted bob \\(2h\\)\\. Reason: again");
            server.send("bob: /vchat mutes");
            // bob has no permission for the mute list.
            server.await("\\[bob\\] You do not have permission");
        } finally {
            server.stop();
        }
        server = Servers.start(dir);
        try {
            server.send("join bob");
            server.send("bob: after the restart");
            // A bit under two hours remain after the restart, and this message shows them as 1h
            // 59m without seconds.
            server.await("\\[bob\\] You are muted for 1h 59m\\. Reason: again");
            server.send("vchat mutes");
            // The console list shows remaining time, reason and the player who set the mute.
            server.await("\\[console\\] - bob: 1h 59m, again \\(by alice\\)");
            server.send("unmute bob");
            server.await("\\[bob\\] You are no longer muted\\.");
            server.send("bob: free again");
            server.await("\\[console\\] .*bob » free again");
        } finally {
            server.stop();
        }
    }
}
