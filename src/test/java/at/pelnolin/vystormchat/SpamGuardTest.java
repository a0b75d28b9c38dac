/*
 * SpamGuard: repeat per channel and wait, flood window, symbols, forget by prefix, caps block and shaping.
 */
package at.pelnolin.vystormchat;

import static at.pelnolin.vystormchat.SpamGuard.Verdict.CAPS;
import static at.pelnolin.vystormchat.SpamGuard.Verdict.FLOOD;
import static at.pelnolin.vystormchat.SpamGuard.Verdict.OK;
import static at.pelnolin.vystormchat.SpamGuard.Verdict.REPEAT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Calls SpamGuard directly with explicit millisecond times in place of a clock, so each window
 * edge can be hit exactly. check takes a sender, while inspect and accepted take a key and a
 * channel. forget(bob) clears every key that starts with bob's UUID.
 */
class SpamGuardTest {

    @Test
    void repeatsFloodAndForget() {
        SpamGuard guard = new SpamGuard();
        guard.configure(new SpamGuard.Settings(true, 5000, 3, 2000, 8, 70, false, 0));
        UUID bob = new UUID(0, 1);
        assertEquals(OK, guard.check(bob, "Hi there", 0).verdict());
        SpamGuard.Result again = guard.check(bob, "hi, THERE!", 1000);
        assertEquals(REPEAT, again.verdict());
        // "hi, THERE!" matches "Hi there" once normalized; sent 1000 ms into a 5000 ms window, it
        // leaves 4000 ms to wait.
        assertEquals(4000, again.waitMillis());
        // The same text under channel trade is OK, so repeats are tracked per channel.
        assertEquals(OK, guard.inspect(bob.toString(), "trade", "hi there", 1000).verdict());
        assertEquals(OK, guard.check(bob, "!!!", 1500).verdict());
        // At 1600, four lines (0, 1000, 1500 and 1600) fall within 2000 ms, so this one is flood;
        // at 2000 the line from 0 has left the window.
        assertEquals(FLOOD, guard.check(bob, "!!!", 1600).verdict());
        assertEquals(OK, guard.check(bob, "!!!", 2000).verdict());
        guard.accepted("k", "c", "again", 0);
        // Recorded at 0, AGAIN at 4999 is still inside the 5000 ms window, while at 5000 the
        // window has passed.
        assertEquals(REPEAT, guard.inspect("k", "c", "AGAIN", 4999).verdict());
        assertEquals(OK, guard.inspect("k", "c", "again", 5000).verdict());
        // The private-message key starts with bob's UUID, so forget(bob) also clears it.
        String pm = bob + ":msg:alice";
        guard.accepted(pm, "msg", "psst", 5000);
        assertEquals(REPEAT, guard.inspect(pm, "msg", "psst", 5001).verdict());
        guard.forget(bob);
        assertEquals(OK, guard.inspect(pm, "msg", "psst", 5002).verdict());
    }

    @Test
    void capitalsBlockedOrLoweredSparingIdentifiers() {
        SpamGuard guard = new SpamGuard();
        guard.configure(new SpamGuard.Settings(true, 0, 0, 0, 8, 70, true, 3));
        // With caps blocking on, the verdict is CAPS and the text comes back unchanged.
        assertEquals(new SpamGuard.Result(CAPS, "STOP SHOUTING NOW"), guard.check("k", "STOP SHOUTING NOW", 0));
        guard.configure(new SpamGuard.Settings(true, 0, 0, 0, 8, 70, false, 3));
        // With blocking off, the line is lowered to sentence case, /TP STEVE_1 is kept, the letter
        // run SOOOOO shrinks to sooo, and !!!! and 1111 stay.
        assertEquals("Why is nobody here /TP STEVE_1 sooo!!!! 1111",
                guard.check("k", "WHY IS NOBODY HERE /TP STEVE_1 SOOOOO!!!! 1111", 0).text());
    }
}
