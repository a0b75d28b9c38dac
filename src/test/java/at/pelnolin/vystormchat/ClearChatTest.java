/*
 * /clearchat asks first (a dialog for a player, "clearchat confirm" for the console) and spares holders
 * of vystormchat.clearchat.exempt.
 */
package at.pelnolin.vystormchat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Carol holds the exempt permission, bob does not, and alice is an op who can clear.
 */
class ClearChatTest {

    @Test
    void clearChatAsksFirstAndSparesExemptPlayers() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice op");
            server.send("join bob");
            server.send("join carol");
            server.send("perm carol vystormchat.clearchat.exempt");
            // /cc goes through the same permission check and refuses bob.
            server.send("bob: /cc");
            server.await("\\[bob\\] You do not have permission");
            server.send("alice: /clearchat");
            server.await("\\[alice\\] dialog: Clear the chat for everyone\\?");
            // Before the dialog is confirmed, nothing is cleared.
            server.none("cleared", Duration.ofMillis(300));
            server.send("dialog alice 1");
            server.await("\\[bob\\] The chat was cleared by alice\\.");
            // Clearing bob's chat is seen as exactly 100 blank chat lines, logged as "[bob]" plus
            // an empty message.
            long blanks = server.lines().stream().filter(line -> line.equals("[bob]  ")).count();
            if (blanks != 100) throw new AssertionError(blanks + " blank lines for bob");
            // Carol is exempt and gets no blank lines. She still sees who cleared the chat, as the
            // console run below shows.
            if (server.lines().contains("[carol]  ")) throw new AssertionError("carol's chat was cleared");
            // The console gets no dialog. It must repeat the command with "confirm".
            server.send("clearchat");
            server.await("\\[console\\] .*Run /clearchat confirm\\.");
            server.send("clearchat confirm");
            server.await("\\[carol\\] The chat was cleared by CONSOLE\\.");
        } finally {
            server.stop();
        }
    }
}
