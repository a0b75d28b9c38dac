/*
 * Tracks, per viewer id, the fake rows last sent successfully, and turns each new wanted set into
 * remove, add and update sends through FakeEntries. apply must get the complete wanted set every
 * time, since anything absent from it is removed. clear sends removals for everything and drops
 * the ledger, while forget drops the ledger alone without sending anything.
 */
package at.pelnolin.vystormchat;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Keeps a viewer's fake-player rows in sync with what they should see right now. Callers hand it
 * the desired set and it moves each viewer from their last-known set to that, using the
 * {@link TabDiff.Diff} it computes itself. The ledger is keyed to the viewer.
 */
final class TabSync {

    private final FakeEntries fakes;
    /**
     * Viewer id to that viewer's fake rows by fake id; the inner maps are mutable and only leave
     * this class as copies.
     */
    private final Map<UUID, Map<UUID, TabDiff.Fake>> shown = new HashMap<>();

    TabSync(FakeEntries fakes) {
        this.fakes = fakes;
    }

    /** What the viewer was last told to show, as an immutable snapshot. */
    Map<UUID, TabDiff.Fake> shown(UUID viewer) {
        // Map.copyOf returns an unmodifiable copy, so callers cannot alter the ledger; an unknown
        // viewer gives an empty map.
        return Map.copyOf(shown.getOrDefault(viewer, Map.of()));
    }

    void forget(UUID viewer) {
        shown.remove(viewer);
    }

    /** Removes everything the viewer shows and forgets it. */
    void clear(Player viewer) {
        Map<UUID, TabDiff.Fake> have = shown.remove(viewer.getUniqueId());
        if (have != null && !have.isEmpty()) {
            fakes.remove(viewer, have.keySet());
        }
    }

    /**
     * Moves the viewer to {@code wanted}: removes what dropped out, adds what is new and rewrites
     * what changed. Returns false when the diff is empty. A ledger entry is only changed when its
     * send succeeded, so a refused send is retried on the next call.
     */
    boolean apply(Player viewer, Collection<TabDiff.Fake> wanted) {
        // computeIfAbsent gives a first-time viewer an empty ledger, so everything wanted comes
        // out as additions.
        Map<UUID, TabDiff.Fake> have = shown.computeIfAbsent(viewer.getUniqueId(), id -> new HashMap<>());
        TabDiff.Diff diff = TabDiff.compute(have, wanted);
        if (diff.isEmpty()) {
            return false;
        }
        // Removals go first, then additions, then updates; each phase changes the ledger only if
        // its send returned true, so refused ids show up in the next diff again.
        if (!diff.remove().isEmpty() && fakes.remove(viewer, diff.remove())) {
            for (UUID id : diff.remove()) {
                have.remove(id);
            }
        }
        if (!diff.add().isEmpty() && fakes.add(viewer, diff.add())) {
            for (TabDiff.Fake fake : diff.add()) {
                have.put(fake.id(), fake);
            }
        }
        if (!diff.update().isEmpty() && fakes.update(viewer, diff.update())) {
            for (TabDiff.Fake fake : diff.update()) {
                have.put(fake.id(), fake);
            }
        }
        // True means a diff existed, even when some of its sends were refused.
        return true;
    }
}
