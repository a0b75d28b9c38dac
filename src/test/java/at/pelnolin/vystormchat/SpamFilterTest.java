/*
 * The spam guard (repeat, caps, repeated characters, flood) and the word filter (censor, block), the
 * staff filter summary and /vchat incident <id>.
 */
package at.pelnolin.vystormchat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Adds darn to the filter word list through a config edit, then sends bob's lines in quick
 * succession so that each spam check fires in turn. It then switches the filter action from censor
 * to block and runs the incident command taken from the staff summary.
 */
class SpamFilterTest {

    @Test
    void spamIsHeldBackAndFilteredWordsAreCensoredOrBlocked() throws Exception {
        StandInServer server = Servers.start();
        try {
            server.send("join alice op");
            server.send("join bob");
            server.send("join carol");
            // The four-space indent matches the filter lines in config.yml; another indent would
            // leave the text unchanged.
            Servers.configure(server, "", "    words: []", "    words: [darn]");
            server.send("bob: what a darn day");
            // Censoring replaces each letter, so darn shows as ****.
            server.await("\\[alice\\] .*bob » what a \\*\\*\\*\\* day");
            server.send("bob: What a DARN day!");
            // This line differs from the last only in case and punctuation, so it counts as a
            // repeat.
            server.await("\\[bob\\] Please do not repeat yourself\\. Wait \\d+s\\.");
            server.send("bob: WHY IS NOBODY ANSWERING");
            // An all-caps line is delivered in sentence case.
            server.await("\\[alice\\] .*bob » Why is nobody answering");
            server.send("bob: heeeeeeeey");
            // The run of eight e's is cut to four; $ makes sure nothing follows.
            server.await("\\[alice\\] .*bob » heeeey$");
            server.send("bob: fourth line");
            server.await("\\[alice\\] .*bob » fourth line");
            server.send("bob: fifth line");
            server.await("\\[bob\\] You are writing too fast\\.");
            server.none("\\[alice\\] .*fifth line", Duration.ofMillis(300));

            Servers.configure(server, "", "    action: censor", "    action: block");
            server.send("carol: darn it");
            server.await("\\[carol\\] Your message contains a blocked word\\.");
            server.none("\\[alice\\] .*darn it", Duration.ofMillis(300));
            // await returns the matched line, and the text from "/vchat incident" on is sent by
            // alice as her own command.
            String summary = server.await("\\[alice\\] carol had 1 message\\(s\\) blocked by the filter\\. /vchat incident ",
                    Duration.ofSeconds(15));
            server.send("alice: " + summary.substring(summary.indexOf("/vchat incident")));
            server.await("\\[alice\\] Blocked from carol: darn it");
            // An unknown id and a string that is not a UUID both get the out-of-date answer.
            server.send("alice: /vchat incident 00000000-0000-0000-0000-000000000000");
            server.await("\\[alice\\] That view is out of date");
            server.send("alice: /vchat incident not-an-id");
            server.await("\\[alice\\] That view is out of date");
        } finally {
            server.stop();
        }
    }
}
