/*
 * The chat HUD: with Core's HUD dock a dock tile and a hub tab, without it a corner card that fades.
 */
package at.pelnolin.vystormchat;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class HudTest {

    @Test
    void dockTileAndHubTabOrFadingCard() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice");
            // The HUD is enabled at runtime through vconfig before the first line is typed.
            server.send("vconfig vystormchat chat-hud.enabled true");
            server.send("alice: hello hud");
            // With the dock, the tile shows the channel's short name [Glob] in front of the line.
            server.await("\\[alice\\] dock vystormchat:hud: \\[Glob\\] alice: hello hud");
            server.send("alice: /vhub chat");
            server.await("\\[alice\\] hub: alice: hello hud");
        } finally {
            server.stop();
        }
        // A second server starts with Core's HUD dock left out, so the corner card is used
        // instead.
        server = Servers.start("--core-without=hud-dock");
        try {
            server.send("join alice");
            server.send("vconfig vystormchat chat-hud.enabled true");
            // With a fade time of 2 seconds, the card first shows the line and then the "(hidden)"
            // state is awaited.
            server.send("vconfig vystormchat chat-hud.fade-seconds 2");
            server.send("alice: hello card");
            server.await("\\[alice\\] hud: \\[Glob\\].* \\| \\[Glob\\] alice: hello card");
            server.await("\\[alice\\] hud: \\(hidden\\)");
        } finally {
            server.stop();
        }
    }
}
