/*
 * MuteStore: expired mutes and 30-day-old changes dropped, end time, a bad file read-only until repaired.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class MuteStoreTest {

    /**
     * Builds a store with the same arguments as the production code and loads the file right away.
     */
    private static MuteStore store(Path file) {
        MuteStore store = new MuteStore(file, Logger.getLogger("test"), Runnable::run, ReportStoreTest.FILES);
        store.load();
        return store;
    }

    /**
     * Names of the mutes that are active at now, in the order list returns them.
     */
    private static List<String> names(MuteStore store, long now) {
        return store.list(now).stream().map(MuteStore.Mute::name).toList();
    }

    @Test
    void expiredMutesLapseAndABadFileStaysReadOnly() throws Exception {
        Path file = Files.createTempDirectory("mutes").resolve("mutes.yml");
        UUID bob = new UUID(0, 1), al = new UUID(0, 2), cy = new UUID(0, 3);
        long now = System.currentTimeMillis();
        // bob's mute ended one millisecond before now, cy has no end, and al ends 5000 ms after
        // now; the history entry at time 1 is far older than 30 days, while the one at now is
        // recent.
        Files.writeString(file, "mutes:\n  " + bob + ": {name: bob, until: " + (now - 1) + "}\n  " + cy + ": {name: cy}\n"
                + "  " + al + ": {name: al, until: " + (now + 5000) + "}\n"
                + "history:\n- {target: '" + al + "', actor: '" + bob + "', at: 1, text: old}\n"
                + "- {target: '" + al + "', actor: '" + bob + "', at: " + now + ", text: new}\n");
        MuteStore store = store(file);
        // bob's lapsed mute is gone; al comes before cy although the file lists cy first.
        assertEquals(List.of("al", "cy"), names(store, now));
        ReportStore.Report report = new ReportStore.Report(bob, bob, "bob", al, "al", "spam", now, false, List.of());
        // The report targets al, so the timeline holds al's history, and only the recent entry is
        // left.
        assertEquals(List.of("new"), store.timeline(report).stream().map(ReportStore.Entry::text).toList());
        // A mute with no end reports -1 as its remaining time.
        assertEquals(-1, store.active(cy, now).remaining(now));
        // At exactly its end time al's mute is no longer active.
        assertNull(store.active(al, now + 5000));
        // A fresh load at the same now no longer has al, so the lapse found by the previous check
        // was written back to the file.
        assertEquals(List.of("cy"), names(store(file), now));

        // A key that is not a UUID makes the file unreadable as mutes.
        Files.writeString(file, "mutes:\n  not-a-uuid: {name: x}\n");
        store.load();
        assertTrue(store.unavailable());
        // While unavailable, the store keeps the mutes it already had in memory.
        assertEquals(List.of("cy"), names(store, now));
        // Changes are refused while the store is read-only, and a copy of the bad file is kept
        // under a fixed backup name.
        assertFalse(store.changeDurably(cy, null));
        assertTrue(Files.exists(file.resolveSibling("mutes.yml.corrupt-backup")));
        // An empty file counts as repaired: reloadIfRepaired lifts read-only mode and changes
        // succeed again.
        Files.writeString(file, "");
        store.reloadIfRepaired();
        assertFalse(store.unavailable());
        assertTrue(store.changeDurably(cy, null));
    }
}
