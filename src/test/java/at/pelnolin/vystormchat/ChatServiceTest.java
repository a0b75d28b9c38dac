/*
 * ChatService: a channel cooldown counts per channel, only from a delivered line and not for bypassing
 * senders; the nobody-heard hint comes once a minute per channel and again at once after a heard line;
 * the mute denial for permanent mutes and blank reasons.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class ChatServiceTest {

    @Test
    void cooldownStartsOnlyWithADeliveredLineInItsChannel() throws Exception {
        StandInServer server = Servers.start();
        try {
            server.send("join alice op");
            server.send("join bob");
            // Adds a channel "slow" with a 30 s cooldown and lowers the message limit to 16
            // characters.
            Servers.configure(server, "  slow:\n    cooldown: 30\n    tag: \"[S]\"\n",
                    "max-message-length: 256", "max-message-length: 16");
            // A line over 16 characters is refused. Because it was never delivered, it does not
            // start the cooldown, and "one" goes through just after.
            server.send("bob: /ch slow this line is far too long");
            server.await("\\[bob\\] Messages may be at most 16 characters long\\.");
            server.send("bob: /ch slow one");
            server.await("\\[alice\\] \\[S\\] bob » one");
            server.send("bob: /ch slow two");
            // Either 29 or 30 is accepted, since some time may pass between the two lines.
            server.await("\\[bob\\] Wait (29|30)s before writing here again\\.");
            // The cooldown belongs to "slow" only, so global still delivers at once.
            server.send("bob: still global");
            server.await("\\[alice\\] \\[G\\] bob » still global");
            // Alice is an op and writes twice in a row. The second line arriving shows she is not
            // held by the cooldown.
            server.send("alice: /ch slow a");
            server.send("alice: /ch slow b");
            server.await("\\[bob\\] \\[S\\] alice » b");
            // Neither the refused long line nor the cooled-down "two" ever reaches alice.
            ChannelChatTest.never(server, "\\[alice\\] .*bob » (this|two)");
        } finally {
            server.stop();
        }
    }

    @Test
    void nobodyHeardHintAndMuteDenial() {
        // Times are passed in as plain milliseconds, so the once-a-minute rule is checked exactly
        // at its edges.
        ChatService service = new ChatService(null);
        UUID id = UUID.randomUUID();
        // At 0 local gives the hint, at 59 999 it is still blocked, and at 60 000 it comes again.
        // World at 30 000 is separate, which shows the minute is tracked per channel.
        assertTrue(service.unheardHint(id, "local", true, 0));
        assertFalse(service.unheardHint(id, "local", true, 59_999));
        assertTrue(service.unheardHint(id, "world", true, 30_000));
        assertTrue(service.unheardHint(id, "local", true, 60_000));
        // Passing false (someone heard the line) gives no hint and resets the wait, so the hint
        // comes again at 62 000 even though it is within the minute.
        assertFalse(service.unheardHint(id, "local", false, 61_000));
        assertTrue(service.unheardHint(id, "local", true, 62_000));
        // An end of 0 selects the permanent key, and the blank reason " " becomes "-".
        ChatService.Denied permanent = service.muted(new MuteStore.Mute(id, "bob", 0, 0, " ", "alice"), 5);
        assertEquals("muted-permanent", permanent.key());
        assertEquals(List.of("reason", "-"), List.of(permanent.placeholders()));
        // The mute ends at 65 000 and it is now 5 000, so 60 000 ms remain, shown as "1m".
        ChatService.Denied timed = service.muted(new MuteStore.Mute(id, "bob", 0, 65_000, "spam", "alice"), 5_000);
        assertEquals(List.of("time", "1m", "reason", "spam"), List.of(timed.placeholders()));
    }
}
