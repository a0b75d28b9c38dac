/*
 * Chat history kept per channel and shown in the history panel (/vchat ui): newest first, unread counts on
 * the other tabs, switching tabs, and writing into the open tab.
 */
package at.pelnolin.vystormchat;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class HistoryTest {

    @Test
    void historyPanelShowsEachChannelsLines() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice");
            server.send("join bob");
            // History is switched on before the first line so that every line below is kept.
            server.send("vconfig vystormchat chat-history.enabled true");
            server.send("bob: first global");
            server.send("alice: second global");
            server.send("bob: /l local words");
            // Waiting for alice to receive the local line makes sure it is stored before she opens
            // the panel.
            server.await("\\[alice\\] .*local words");
            server.send("alice: /vchat ui");
            // The open Global tab is shown in brackets, and the Local tab counts bob's one unread
            // local line.
            server.await("\\[alice\\]   tabs choice-tabs: \\[history-channel-c-global=Global\\] history-channel-c-local=Local \\(1\\)");
            server.await("\\[alice\\]     > \\S+: alice: second global");
            server.await("\\[alice\\]     - \\S+: bob: first global");
            // Switching tabs shows the Local channel's lines.
            server.send("panel alice choice-tabs history-channel-c-local");
            server.await("\\[alice\\]     > \\S+: bob: local words");
            // The write button opens a dialog for the open tab. Its answer goes to Local, so bob
            // sees it with the [L] prefix and alice's panel lists it at once.
            server.send("panel alice history-write");
            server.await("\\[alice\\] dialog: Message to Local");
            server.send("dialog alice answer local reply");
            server.await("\\[bob\\] \\[L\\] alice » local reply");
            server.await("\\[alice\\]     > \\S+: alice: local reply");
        } finally {
            server.stop();
        }
    }
}
