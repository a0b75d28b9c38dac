/*
 * Compares the rows currently shown with the rows wanted, keyed by UUID, and returns what to add,
 * update and remove. compute depends only on its two arguments, and ping matters only through its
 * bucket.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * The tab list's pure core: which fake rows need to be added, which
 * updated, and which must disappear.
 *
 * <p>No server types — so the diff can be tested without a server.</p>
 */
final class TabDiff {

    /**
     * One fake row: everything the wire state of an entry consists of.
     *
     * @param sortName the name the client sorts the tab list by
     * @param order    row position
     */
    record Fake(UUID id, String sortName, Component display, int order, int ping) {}

    /** Rows to add, rows to update, and ids to remove. */
    record Diff(List<Fake> add, List<Fake> update, List<UUID> remove) {
        boolean isEmpty() {
            return add.isEmpty() && update.isEmpty() && remove.isEmpty();
        }
    }

    private TabDiff() {}

    /**
     * Ping buckets split at 150 / 300 / 600 / 1000 ms. Only bucket changes
     * cause an update, so small jitter costs nothing on the wire.
     */
    static int pingStep(int ping) {
        // Example: 140 and 145 are both bucket 0, so no update. Going from 140 to 160 moves from 0
        // to 1 and triggers one.
        return ping < 150 ? 0 : ping < 300 ? 1 : ping < 600 ? 2 : ping < 1000 ? 3 : 4;
    }

    /**
     * A row whose sort name changes is removed and re-added; other changes
     * of display, order or ping bucket become updates.
     */
    static Diff compute(Map<UUID, Fake> shown, Collection<Fake> wanted) {
        List<Fake> add = new ArrayList<>();
        List<Fake> update = new ArrayList<>();
        List<UUID> remove = new ArrayList<>();
        // Ids still wanted; any shown id outside this set is removed.
        Set<UUID> keep = new HashSet<>();

        for (Fake w : wanted) {
            keep.add(w.id());

            Fake have = shown.get(w.id());
            if (have == null) {
                add.add(w);
            } else if (!have.sortName().equals(w.sortName())) {
                // The sort key cannot be patched — recreate instead.
                remove.add(w.id());
                // The same id then appears in both remove and add.
                add.add(w);
            } else if (!have.display().equals(w.display())
                    || have.order() != w.order()
                    || pingStep(have.ping()) != pingStep(w.ping())) {
                // Rows with nothing changed end up in no list.
                update.add(w);
            }
        }

        for (UUID id : shown.keySet()) {
            // Rows that are shown but no longer wanted are removed.
            if (!keep.contains(id)) remove.add(id);
        }

        return new Diff(add, update, remove);
    }
}
