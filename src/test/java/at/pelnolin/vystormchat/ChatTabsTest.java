/*
 * Chat tabs: /vchat tabs and /vchat tab, the open tab hiding other channels' lines while counting them as
 * unread, mentions shown in every tab, a private tab that routes typed chat, and closing it.
 */
package at.pelnolin.vystormchat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class ChatTabsTest {

    @Test
    void tabsFilterCountAndRoutePrivateChat() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice");
            server.send("join bob");
            server.send("vconfig vystormchat chat-tabs.enabled true");
            server.send("alice: /vchat tabs");
            server.await("\\[alice\\] \\[All\\] \\| Global \\| Local \\| World \\| Trade");
            server.send("alice: /vchat tab local");
            server.await("\\[alice\\] All \\| Global \\| \\[Local\\]");
            server.send("bob: global hello");
            server.await("\\[bob\\] .*global hello");
            server.none("\\[alice\\] .*» global hello", Duration.ofMillis(500));
            server.send("bob: hey @alice");
            server.await("\\[alice\\] .*» hey @alice");
            server.send("alice: /vchat tab nosuch");
            server.await("\\[alice\\] There is no tab nosuch\\.");
            server.send("alice: /vchat tab @bob");
            server.await("\\[alice\\] All \\| Global 2 \\| Local \\| World \\| Trade \\| \\[@bob\\] ×");
            server.send("alice: routed to bob");
            server.await("\\[bob\\] .*\\[alice → me\\] routed to bob");
            server.send("alice: /vchat tab x.p.bob");
            server.await("\\[alice\\] \\[All\\] \\| Global 2 \\| Local \\| World \\| Trade$");
        } finally {
            server.stop();
        }
    }
}
