/*
 * The chat placeholder namespace read through Core's placeholder registry, and the messages
 * ranking counted from chat lines, kept in message-counts.yml across a restart.
 */
package at.pelnolin.vystormchat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class PlaceholdersTest {

    @Test
    void chatValuesAndMessagesRanking() throws Exception {
        // The restart below reuses this folder, so message-counts.yml from the first run is read
        // again.
        Path dir = Files.createTempDirectory("vchat");
        StandInServer server = Servers.start(dir);
        try {
            server.send("join alice op");
            server.send("join bob");
            // Puts alice in party red for the chat_party_name placeholder.
            server.send("party join red alice");
            // States reads parties on its fast scan, every 10 ticks.
            server.send("wait 1s");
            server.send("alice: one");
            server.send("alice: two");
            // A line starting with # goes to another channel and is not counted.
            server.send("alice: #staff only, not counted");
            server.send("bob: three");
            // Waiting for bob's line makes sure the lines before it have been handled before the
            // private message and mute.
            server.await("\\[alice\\] .*bob » three");
            // The private message makes bob alice's reply partner and adds nothing to bob's count.
            server.send("bob: /msg alice hi");
            // The console mute makes chat_muted true for bob.
            server.send("mute bob 10m");
            server.send("placeholder alice chat_channel");
            server.await("placeholder chat_channel for alice: global ");
            server.send("placeholder alice chat_party_name");
            server.await("placeholder chat_party_name for alice: red ");
            server.send("placeholder alice chat_reply_partner");
            server.await("placeholder chat_reply_partner for alice: bob ");
            server.send("placeholder bob chat_muted");
            server.await("placeholder chat_muted for bob: true ");
            server.send("ranking chat messages");
            // alice has 2 and bob 1: the # line and the private message were not counted.
            server.await("ranking: 1\\. alice 2$");
            server.await("ranking: 2\\. bob 1$");
        } finally {
            server.stop();
        }
        server = Servers.start(dir);
        try {
            // With limit 1 after the restart, only alice's count of 2, read back from the file, is
            // listed.
            server.send("ranking chat messages 1");
            server.await("ranking: 1\\. alice 2$");
            server.none("ranking: 2\\.", java.time.Duration.ofMillis(300));
        } finally {
            server.stop();
        }
    }
}
