/*
 * /socialspy toggles; a spy reads other players' private messages and the spy copies of lines in
 * spyable channels out of their reach.
 */
package at.pelnolin.vystormchat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Carol joins 1000 blocks away with vystormchat.spy, so alice's local lines are out of her reach
 * and only spy copies can show them to her. She turns spying on with /socialspy and off with its
 * alias /spy, while bob, who lacks the permission, is refused.
 */
class SocialSpyTest {

    @Test
    void spySeesMessagesAndFarChannelLinesUntilSwitchedOff() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice");
            server.send("join bob");
            server.send("join carol pos=1000,64,0");
            server.send("perm carol vystormchat.spy");
            server.send("carol: /socialspy");
            server.await("\\[carol\\] Social spy on\\.");
            server.send("alice: /msg bob secret");
            server.await("\\[carol\\] \\[Spy\\] alice → bob: secret");
            server.send("alice: /l near only");
            server.await("\\[carol\\] \\[Spy\\] \\[L\\] alice » near only");
            server.send("bob: /spy");
            // Either a permission refusal or an unknown command counts for bob.
            server.await("\\[bob\\] .*(permission|Unknown command)");
            server.send("carol: /spy");
            server.await("\\[carol\\] Social spy off\\.");
            server.send("alice: /msg bob unseen");
            server.await("\\[bob\\] \\[alice → me\\] unseen");
            server.send("alice: /l near again");
            server.await("\\[bob\\] \\[L\\] alice » near again");
            // One check covers both the private message and the local line after spying was turned
            // off.
            server.none("\\[carol\\] .*(unseen|near again)", Duration.ofMillis(500));
        } finally {
            server.stop();
        }
    }
}
