/*
 * /vchat keywords add, test, pause, resume and remove, and the alert when another player's line matches.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class KeywordAlertsTest {

    @Test
    void keywordsAlertOnlyWhileActive() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice");
            server.send("join bob");
            server.send("alice: /vchat keywords add diamonds");
            server.await("\\[alice\\] Keyword added\\.");
            // A one-letter keyword is refused.
            server.send("alice: /vchat keywords add x");
            server.await("\\[alice\\] That keyword cannot be added");
            // The test ignores case: "DIAMONDS" matches the stored "diamonds".
            server.send("alice: /vchat keywords test selling DIAMONDS cheap");
            server.await("\\[alice\\] That line would alert you: diamonds");
            server.send("alice: /vchat keywords pause");
            server.await("\\[alice\\] Keyword alerts are paused\\.");
            server.send("bob: who has diamonds");
            // While paused, the line itself is still delivered, but no action bar may appear
            // within 500 ms.
            server.await("\\[alice\\] .*bob » who has diamonds");
            server.none("\\[alice\\] actionbar:", Duration.ofMillis(500));
            server.send("alice: /vchat keywords resume");
            server.await("\\[alice\\] Keyword alerts are on\\.");
            server.send("bob: diamonds for sale");
            // The alert names the speaker, the keyword and the channel.
            server.await("\\[alice\\] actionbar: bob said \"diamonds\" in Global");
            server.send("alice: /vchat keywords remove diamonds");
            server.await("\\[alice\\] Keyword removed\\.");
            server.send("alice: /vchat keywords test diamonds");
            server.await("\\[alice\\] That line would not alert you\\.");
            // Removing the keyword a second time reports that it is missing.
            server.send("alice: /vchat keywords remove diamonds");
            server.await("\\[alice\\] You have no such keyword\\.");
        } finally {
            server.stop();
        }
    }

    @Test
    void matchTriesOnlyTheLimitAndCooldownHolds() {
        // With a limit of 2, only "xyz" and "World" are tried, so "hello" is never reached. The
        // match ignores case and returns the keyword as stored.
        assertEquals("World", KeywordAlerts.match("hello world", List.of("xyz", "World", "hello"), 2));
        // With a limit of 1, only "xyz" is tried, so no keyword matches.
        assertNull(KeywordAlerts.match("hello", List.of("xyz", "hello"), 1));
        KeywordAlerts alerts = new KeywordAlerts();
        UUID alice = new UUID(0, 1);
        // With a 5000 ms cooldown from 1000, the next claim is allowed at exactly 6000. The
        // refused claim at 5999 does not restart the wait.
        assertTrue(alerts.claim(alice, 1000, 5000));
        assertFalse(alerts.claim(alice, 5999, 5000));
        assertTrue(alerts.claim(alice, 6000, 5000));
    }
}
