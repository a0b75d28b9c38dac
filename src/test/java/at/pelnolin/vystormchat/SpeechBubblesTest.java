/*
 * J28: a speech bubble rides on the speaker, shown to players in reach who want bubbles; the bubbles setting
 * and the speech-bubbles area flag.
 */
package at.pelnolin.vystormchat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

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
            server.none("\\[(carol|dave|alice)\\] display", Duration.ofMillis(500));
            server.send("region add area spawn world -10 -10 10 10");
            server.send("region flag area spawn speech-bubbles deny");
            server.send("alice: inside spawn");
            server.await("\\[bob\\] .*» inside spawn");
            server.none("display", Duration.ofMillis(500));
            server.send("move alice pos=20,64,0");
            server.send("alice: outside spawn");
            server.await("\\[bob\\] display over alice: outside spawn");
        } finally {
            server.stop();
        }
    }
}
