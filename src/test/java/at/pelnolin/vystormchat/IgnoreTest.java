/*
 * /ignore hides a player's lines and messages, /unignore, /ignore list with discord:<id> entries,
 * ignoring oneself, and the ignore-exempt permission.
 */
package at.pelnolin.vystormchat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class IgnoreTest {

    @Test
    void ignoreHidesLinesAndMessagesUntilUnignored() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice");
            server.send("join bob");
            server.send("join carol");
            // Carol is exempt before bob tries to ignore her, so that attempt must be refused.
            server.send("perm carol vystormchat.ignore.exempt");
            server.send("bob: /ignore alice");
            server.await("\\[bob\\] You now ignore alice\\.");
            server.send("alice: hidden line");
            // Carol's copy shows that alice's line was handled. Only then is bob's chat watched
            // for 300 ms.
            server.await("\\[carol\\] .*hidden line");
            server.none("\\[bob\\] .*hidden line", Duration.ofMillis(300));
            server.send("alice: /msg bob hidden message");
            // The sender is told that bob does not accept messages, and bob himself sees nothing.
            server.await("\\[alice\\] bob does not accept private messages\\.");
            server.none("\\[bob\\] .*hidden message", Duration.ofMillis(300));
            server.send("bob: /msg alice hi");
            // The ignore also blocks bob from messaging the player he ignores.
            server.await("\\[bob\\] You ignore alice\\.");
            // Entries of the form discord:<id> are accepted and listed next to player names.
            server.send("bob: /ignore discord:12345");
            server.await("\\[bob\\] You now ignore discord:12345\\.");
            server.send("bob: /ignore list");
            server.await("\\[bob\\] Ignored: alice, discord:12345");
            server.send("bob: /ignore bob");
            server.await("\\[bob\\] You cannot ignore yourself\\.");
            server.send("bob: /ignore carol");
            server.await("\\[bob\\] carol cannot be ignored\\.");
            // Granting the exemption after the ignore already exists lets both messages and chat
            // lines through.
            server.send("perm alice vystormchat.ignore.exempt");
            server.send("alice: /msg bob exempt message");
            server.await("\\[bob\\] \\[alice → me\\] exempt message");
            server.send("alice: exempt line");
            server.await("\\[bob\\] .*exempt line");
            // The exemption is removed before /unignore, so "seen again" proves the unignore
            // itself worked.
            server.send("perm alice vystormchat.ignore.exempt unset");
            server.send("bob: /unignore alice");
            server.await("\\[bob\\] You no longer ignore alice\\.");
            server.send("alice: seen again");
            server.await("\\[bob\\] .*seen again");
            // This has no await of its own; the empty list that follows confirms the removal.
            server.send("bob: /unignore discord:12345");
            server.send("bob: /ignore list");
            server.await("\\[bob\\] You ignore nobody\\.");
        } finally {
            server.stop();
        }
    }
}
