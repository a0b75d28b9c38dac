/*
 * A line in Core's trade channel goes to the plugin's trade channel; a muted sender is stopped.
 */
package at.pelnolin.vystormchat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class TradeBridgeTest {

    @Test
    void tradeLinesGoToTheTradeChannelUnlessMuted() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice");
            server.send("join bob");
            server.send("trade bob selling dirt");
            server.await("\\[alice\\] \\[Trade\\] bob » selling dirt");
            server.none("bob: selling dirt", Duration.ofMillis(300));
            server.send("mute bob 10m");
            server.send("trade bob more dirt");
            server.await("\\[bob\\] You are muted");
            server.none("more dirt", Duration.ofMillis(500));
        } finally {
            server.stop();
        }
    }
}
