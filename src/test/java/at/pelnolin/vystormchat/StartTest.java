/*
 * The full start with Vystorm Core (and a clean stop that saves the stores), and the Lite mode
 * without Core or with a Core older than ChatBootstrap.MIN_CORE.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class StartTest {

    @Test
    void fullModeChatsAndStopsCleanly() throws Exception {
        Path dir = Files.createTempDirectory("vchat");
        StandInServer server = Servers.start(dir);
        try {
            // The start line carries the version and the channel count, and waiting for it before
            // the first command keeps the joins from racing the start.
            server.await("Vystorm Chat \\S+: \\d+ channels");
            server.send("join alice");
            server.send("join bob");
            // Only bob is muted, so alice's line must still reach him; the mute reason "spam" is
            // what the file check after stop looks for.
            server.send("mute bob 10m spam");
            server.send("alice: hello there");
            server.await("\\[bob\\] .*alice.*hello there");
        } finally {
            server.stop();
        }
        // Read only after stop, since the clean stop is what saves the stores; the reason in
        // mutes.yml proves the mute was written.
        assertTrue(Files.readString(dir.resolve("plugins/VystormChat/mutes.yml")).contains("spam"));
        // Any SEVERE log line or exception anywhere in the run fails the test, and the failure
        // message prints every server line.
        assertFalse(server.lines().stream().anyMatch(line -> line.contains("SEVERE") || line.contains("Exception")),
                () -> String.join("\n", server.lines()));
    }

    @Test
    void liteModeWithoutCoreOrWithAnOlderCore() {
        // The same script runs twice, with no Core and with a Core older than the minimum, and
        // both must end in Lite mode.
        for (String option : new String[] {"--no-core", "--core-version=0.64.0"}) {
            StandInServer server = Servers.start(option);
            try {
                server.send("join admin op");
                server.await("\\[admin\\] Running in Lite mode");
                server.send("join guest");
                // Granting the staff permission to admin alone lets the "#" prefix route admin's
                // line into Staff while guest stays outside it.
                server.send("perm admin vystormchat.channel.staff true");
                server.send("admin: # meeting now");
                server.await("\\[admin\\] \\[Staff\\] admin: meeting now");
                // The half-second window gives a late delivery to guest time to show up before the
                // check passes.
                server.none("\\[guest\\] .*meeting", Duration.ofMillis(500));
                // The "!" prefix picks the global channel, shown as [G], and is stripped from the
                // delivered text.
                server.send("guest: !hi all");
                server.await("\\[admin\\] \\[G\\] guest: hi all");
            } finally {
                server.stop();
            }
        }
    }
}
