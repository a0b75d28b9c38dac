/*
 * ChatHistory's rules: the size bounds, newest-first trimming, unread counts (own and focused lines never
 * count, capped at the size), the changed flag, and the fade time in ticks.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * One scenario walks a single viewer through the size bounds, trimming, per-channel and total
 * unread counts, the changed flag, forgetting the viewer and the fade timer, so each assertion
 * depends on the state left by the ones before it.
 */
class ChatHistoryTest {

    @Test
    void backlogTrimsCountsUnreadAndFades() {
        ChatHistory history = new ChatHistory();
        // The sizes 5 and 500 lie outside the bounds and are clamped to MIN_SIZE and MAX_SIZE.
        // Size 20 then sets the cap used by every count below.
        history.size(5);
        assertEquals(ChatHistory.MIN_SIZE, history.size());
        history.size(500);
        assertEquals(ChatHistory.MAX_SIZE, history.size());
        history.size(20);
        UUID viewer = UUID.randomUUID();
        for (int i = 1; i <= 30; i++) {
            history.add(viewer, new ChatHistory.Entry(i, i % 2 == 0 ? "global" : "local", "bob", "t" + i, false,
                    i == 30), "local");
        }
        history.add(viewer, new ChatHistory.Entry(31, ChatHistory.PM, "amy", "psst", false, false), "local");
        // getFirst returning "psst" shows that recent lists the newest line first.
        assertEquals("psst", history.recent(viewer, 3).getFirst().text());
        assertEquals(3, history.recent(viewer, 3).size());
        assertEquals(20, history.recent(viewer, 100).size());
        // Nine local lines survive the trim, the odd numbers 13 to 29. Global unread is still 14
        // below, so trimming old lines does not lower the unread counts.
        assertEquals(9, history.channel(viewer, "local", 100).size());
        // 15 global lines, the viewer's own last one not counted; local is focused
        assertEquals(14, history.unread(viewer, "global"));
        assertEquals(0, history.unread(viewer, "local"));
        // The total is 14 global lines plus the one PM.
        assertEquals(15, history.unreadTotal(viewer));
        assertEquals(31, history.lastAt(viewer));
        // The flag is true once after new lines and false when read again, so takeChanged clears
        // it.
        assertTrue(history.takeChanged(viewer));
        assertFalse(history.takeChanged(viewer));
        // Local had nothing unread, so marking it read leaves the flag unset. Marking global read
        // sets it.
        history.markRead(viewer, "local");
        assertFalse(history.takeChanged(viewer));
        history.markRead(viewer, "global");
        assertTrue(history.takeChanged(viewer));
        // After global is marked read, only the PM still counts.
        assertEquals(1, history.unreadTotal(viewer));
        // Thirty world lines arrive with no focused channel (null), and their unread count stops
        // at the size of 20.
        for (int i = 0; i < 30; i++) history.add(viewer, new ChatHistory.Entry(40 + i, "world", "bob", "w", false, false), null);
        assertEquals(20, history.unread(viewer, "world"));
        history.forget(viewer);
        assertEquals(0, history.lastAt(viewer));
        // A start time of 0 gives 0 ticks left.
        assertEquals(0, ChatHistory.remainingTicks(0, 5, 8));
        // At the end of 8000 ms the result reaches 0, while 1 ms before it still gives 1, so any
        // partial remainder counts as at least one tick.
        assertEquals(3, ChatHistory.remainingTicks(1000, 1000 + 8000 - 120, 8));
        assertEquals(1, ChatHistory.remainingTicks(1000, 1000 + 8000 - 1, 8));
        assertEquals(0, ChatHistory.remainingTicks(1000, 1000 + 8000, 8));
    }
}
