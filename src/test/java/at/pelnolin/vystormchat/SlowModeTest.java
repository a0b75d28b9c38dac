/*
 * /slowmode [seconds|off] [channel], its notices, and slow-mode.yml restored after a restart.
 */
package at.pelnolin.vystormchat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Sets slow mode for all channels and for Global, using /slowmode and its alias /slow, then stops
 * the server and starts it again in the same folder so the saved state is read back. After the
 * restart, the 10s rule for all channels and the 30s Global rule are both in force. Turning the
 * first off leaves the Global rule standing.
 */
class SlowModeTest {

    @Test
    void slowModeHoldsPlayersBackAcrossARestart() throws Exception {
        Path dir = Files.createTempDirectory("vchat");
        StandInServer server = Servers.start(dir);
        try {
            server.send("join alice op");
            server.send("join bob");
            server.send("alice: /slowmode 10");
            server.await("\\[bob\\] Slow mode in all channels: one message every 10s\\.");
            server.send("bob: one");
            server.await("\\[alice\\] .*bob » one");
            server.send("bob: two");
            // Bob's second line falls inside the 10-second wait and is held back.
            server.await("\\[bob\\] Slow mode: wait \\d+s\\.");
            server.send("slowmode 5000");
            // 5000 seconds is over the one-hour limit of 3600, so the console is refused.
            server.await("\\[console\\] Give a time between 1 second and 1 hour, or off\\.");
            server.send("slowmode 5 nochannel");
            server.await("\\[console\\] There is no channel nochannel\\.");
            server.send("slow 30 global");
            server.await("\\[bob\\] Slow mode in Global: one message every 30s\\.");
        } finally {
            server.stop();
        }
        server = Servers.start(dir);
        try {
            server.send("slowmode");
            server.await("\\[console\\] Slow mode: one message every 10s\\.");
            server.send("join bob");
            server.send("bob: first");
            server.await("\\[console\\] .*bob » first");
            server.send("bob: second");
            // Global's 30-second rule rather than the 10-second one sets bob's wait, which shows
            // as 20 to 30 seconds depending on the time that has passed.
            server.await("\\[bob\\] Slow mode: wait (2\\d|30)s\\.");
            server.send("slowmode off");
            server.await("\\[bob\\] Slow mode in all channels is off\\.");
            // Turning off slow mode for all channels announces the Global rule again, which is
            // still in force.
            server.await("\\[bob\\] Slow mode in Global: one message every 30s\\.");
        } finally {
            server.stop();
        }
    }
}
