/*
 * A speech bubble rides on the speaker, shown to players in reach who want bubbles; the bubbles setting
 * and the speech-bubbles area flag.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Places bob 5 blocks from alice, carol 100 blocks away, and dave beside her with bubbles turned
 * off, so only bob should get alice's bubble display. A region around spawn with speech-bubbles
 * denied then stops the display until alice moves out. The second test calls the static wrap
 * directly with a width and a line limit.
 */
class SpeechBubblesTest {

    @Test
    void bubbleReachesNearPlayersWhoWantIt() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice");
            server.send("join bob pos=5,64,0");
            server.send("join carol pos=100,64,0");
            server.send("join dave");
            server.send("dave: /vsettings vystormchat:chat bubbles off");
            server.await("\\[dave\\] settings: bubbles: Speech bubbles = off");
            server.send("alice: hello bubble");
            server.await("\\[bob\\] display over alice: hello bubble");
            // The speaker gets no display either.
            server.none("\\[(carol|dave|alice)\\] display", Duration.ofMillis(500));
            // The area from -10 to 10 covers both alice at x 0 and bob at x 5.
            server.send("region add area spawn world -10 -10 10 10");
            server.send("region flag area spawn speech-bubbles deny");
            server.send("alice: inside spawn");
            server.await("\\[bob\\] .*» inside spawn");
            // Without a player prefix, this check covers every player.
            server.none("display", Duration.ofMillis(500));
            server.send("move alice pos=20,64,0");
            server.send("alice: outside spawn");
            server.await("\\[bob\\] display over alice: outside spawn");
        } finally {
            server.stop();
        }
    }

    @Test
    void wrapCutsLongWordsAndKeepsThreeLines() {
        // Twelve a's at width 5 split into aaaaa and aaaaa, and the remaining aa shares the third
        // line with bb, five characters in all.
        assertEquals(List.of("aaaaa", "aaaaa", "aa bb"), SpeechBubbles.wrap("aaaaaaaaaaaa bb", 5, 3));
        assertEquals(List.of(), SpeechBubbles.wrap("   ", 5, 3));
        // Runs of spaces and the newline collapse to single spaces, and the trimmed words wrap at
        // width 5.
        assertEquals(List.of("ab cd", "ef"), SpeechBubbles.wrap(" ab  cd\nef ", 5, 3));
        // Past three lines, the last kept line is cut to nine letters plus an ellipsis, so it
        // stays within width 10.
        assertEquals(List.of("abcdefghij", "abcdefghij", "abcdefghi\u2026"),
                SpeechBubbles.wrap("abcdefghij abcdefghij abcdefghij abcdefghij", 10, 3));
        // At width 2 with two lines, the second line becomes c plus an ellipsis.
        assertEquals(List.of("ab", "c\u2026"), SpeechBubbles.wrap("ab cd ef", 2, 2));
    }
}
