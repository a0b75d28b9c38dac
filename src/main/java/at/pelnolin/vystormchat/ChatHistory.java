/*
 * Keeps an in-memory, newest-first chat backlog for each viewer UUID. Alongside it, each viewer
 * has per-channel unread counts, the time of the newest entry and a changed flag. Writers call
 * add. Readers get copies through recent or channel, and the HUD polls takeChanged and lastAt to
 * decide when to repaint or fade. The viewer map is concurrent, but each Box is guarded only by
 * synchronizing on the Box itself, so every field access must happen inside that lock.
 * remainingTicks turns the fade deadline into 50 ms server ticks.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory backlog behind the chat HUD: per viewer, the newest messages
 * first, the unread count per channel and when the newest one arrived.
 */
final class ChatHistory {

    /** Bounds of the backlog size. */
    static final int MIN_SIZE = 20, MAX_SIZE = 300;

    /** The pseudo channel id private messages are filed under. */
    static final String PM = "@pm";

    /**
     * One remembered message: when it happened, its channel, the author's name,
     * the text, whether it mentions the viewer and whether the viewer sent it.
     */
    record Entry(long time, String channel, String name, String text, boolean mention, boolean own) {
        /** A private message rather than a channel line. */
        boolean pm() { return PM.equals(channel); }
    }

    /** One player's backlog; guarded by its own lock. */
    private static final class Box {
        /**
         * The head holds the newest entry, because add uses addFirst. Trimming removes from the
         * tail once the deque is longer than size.
         */
        final ArrayDeque<Entry> entries = new ArrayDeque<>();
        /** Unread per channel id, capped at the backlog size. */
        final Map<String, Integer> unread = new HashMap<>();
        /**
         * Taken from the entry's own time, not from the clock. It stays 0 until the first add,
         * which remainingTicks reads as "nothing ever came in".
         */
        long lastAt;
        /**
         * Set by add, and by markRead only when it actually removed a count. Only takeChanged
         * clears it.
         */
        boolean changed;
    }

    private final Map<UUID, Box> boxes = new ConcurrentHashMap<>();

    /**
     * Volatile so that add sees a new value without a lock. Existing backlogs shrink to a smaller
     * size only on their next add.
     */
    private volatile int size = 100;

    void size(int value) {
        // Clamped to 20..300. For example, 500 becomes 300 and 5 becomes 20.
        size = Math.clamp(value, MIN_SIZE, MAX_SIZE);
    }

    int size() {
        return size;
    }

    /** Files one received message away and counts it as unread when its channel is not focused. */
    void add(UUID viewer, Entry entry, String focus) {
        // computeIfAbsent creates the Box atomically, so two concurrent first adds for one viewer
        // share the same Box and lock.
        Box box = boxes.computeIfAbsent(viewer, k -> new Box());
        synchronized (box) {
            box.entries.addFirst(entry);
            while (box.entries.size() > size) box.entries.removeLast();
            // The viewer's own messages and messages in the focused channel never count. A null
            // focus matches no channel, so every foreign message counts.
            if (!entry.own() && !entry.channel().equals(focus)) {
                // The merge caps the count at the current size. With size 100, a count already at
                // 100 stays 100.
                box.unread.merge(entry.channel(), 1, (a, b) -> Math.min(size, a + b));
            }
            box.lastAt = entry.time();
            box.changed = true;
        }
    }

    /** Newest first, at most {@code limit}. */
    List<Entry> recent(UUID viewer, int limit) {
        Box box = boxes.get(viewer);
        if (box == null || limit <= 0) return List.of();
        synchronized (box) {
            List<Entry> out = new ArrayList<>(Math.min(limit, box.entries.size()));
            for (Entry entry : box.entries) {
                // Checked before adding, so the result never holds more than limit entries.
                if (out.size() >= limit) break;
                out.add(entry);
            }
            return out;
        }
    }

    /** The same, but only the messages of one channel. */
    List<Entry> channel(UUID viewer, String channel, int limit) {
        Box box = boxes.get(viewer);
        if (box == null || limit <= 0) return List.of();
        synchronized (box) {
            // The scan may walk the whole deque when few entries match the channel; limit only
            // stops it early.
            List<Entry> out = new ArrayList<>();
            for (Entry entry : box.entries) {
                if (out.size() >= limit) break;
                if (entry.channel().equals(channel)) out.add(entry);
            }
            return out;
        }
    }

    int unread(UUID viewer, String channel) {
        Box box = boxes.get(viewer);
        if (box == null) return 0;
        synchronized (box) {
            return box.unread.getOrDefault(channel, 0);
        }
    }

    int unreadTotal(UUID viewer) {
        Box box = boxes.get(viewer);
        if (box == null) return 0;
        synchronized (box) {
            int sum = 0;
            // Adds up the per-channel counts, each of which was capped at the size in force when
            // it was last merged.
            for (int count : box.unread.values()) sum += count;
            return sum;
        }
    }

    /** Resets a channel's unread count. */
    void markRead(UUID viewer, String channel) {
        Box box = boxes.get(viewer);
        if (box == null) return;
        synchronized (box) {
            // Only a removal marks the box changed, so marking an already-read channel causes no
            // repaint.
            if (box.unread.remove(channel) != null) box.changed = true;
        }
    }

    /** Newest message time; 0 when nothing ever came in. */
    long lastAt(UUID viewer) {
        Box box = boxes.get(viewer);
        if (box == null) return 0;
        synchronized (box) {
            return box.lastAt;
        }
    }

    /** Whether the backlog changed since the last call; clears the flag. */
    boolean takeChanged(UUID viewer) {
        Box box = boxes.get(viewer);
        if (box == null) return false;
        synchronized (box) {
            boolean was = box.changed;
            box.changed = false;
            return was;
        }
    }

    void forget(UUID viewer) {
        // Drops the whole Box, so later reads return empty lists, 0 or false until the next add.
        boxes.remove(viewer);
    }

    void clear() {
        boxes.clear();
    }

    /**
     * Server ticks the HUD stays up after the newest message, rounded up and at
     * least 1 while time is left; 0 when nothing ever came in or the time ran out.
     */
    static long remainingTicks(long lastAt, long now, int fadeSeconds) {
        if (lastAt <= 0) return 0;
        // fadeSeconds is widened to long before the multiply, so large values cannot overflow int.
        long left = lastAt + fadeSeconds * 1000L - now;
        // Ceiling division by 50 ms per tick. With 120 ms left, (120+49)/50 = 3 ticks; with 1 ms
        // left, the result is 1.
        return left <= 0 ? 0 : Math.max(1L, (left + 49) / 50);
    }
}
