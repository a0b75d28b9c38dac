/*
 * The chat entries of Core's player menu on a clicked player: message, ignore and unignore, mute and
 * unmute; the mute entry only for players who may mute.
 */
package at.pelnolin.vystormchat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class PlayerMenuTest {

    @Test
    void entriesMessageIgnoreAndMuteTheClickedPlayer() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice op");
            server.send("join bob");
            // The message entry opens a dialog with the clicked player already filled in; the
            // message is typed and button 1 sends it.
            server.send("alice: /vplayer bob chat-message");
            server.await("\\[alice\\] dialog: input player \\(Player, max 16\\): bob");
            server.send("dialog alice input message hi there");
            server.send("dialog alice 1");
            server.await("\\[bob\\] \\[alice → me\\] hi there");
            server.send("alice: /vplayer bob chat-ignore");
            // After ignoring, the menu's ignore entry turns into Stop ignoring bob.
            server.await("\\[alice\\] player-menu: chat-ignore: Stop ignoring bob");
            server.send("bob: can you see me");
            // none waits 500 ms to confirm that the ignored player's chat never reaches alice.
            server.none("\\[alice\\] .*can you see me", Duration.ofMillis(500));
            // A second click on the same entry unignores.
            server.send("alice: /vplayer bob chat-ignore");
            server.await("\\[alice\\] You no longer ignore bob\\.");
            server.send("alice: /vplayer bob chat-mute");
            server.await("\\[alice\\] dialog: input player \\(Player, max 16\\): bob");
            // Only the player is filled, and the mute lasts 30m.
            server.send("dialog alice 1");
            server.await("\\[bob\\] You are muted for 30m\\.");
            // Clicking mute on a muted player unmutes, and the entry's label goes back to Mute
            // bob.
            server.send("alice: /vplayer bob chat-mute");
            server.await("\\[bob\\] You are no longer muted\\.");
            server.await("\\[alice\\] player-menu: chat-mute: Mute bob");
            server.send("join carol");
            server.send("bob: /vplayer carol");
            server.await("\\[bob\\] player-menu: chat-ignore: Ignore carol");
            // bob, who is not op, gets the ignore entry for carol but no mute entry.
            server.none("\\[bob\\] player-menu: chat-mute", Duration.ofMillis(300));
        } finally {
            server.stop();
        }
    }
}
