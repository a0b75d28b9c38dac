/*
 * Version-dependent way to show, update and remove tab list rows that belong to no player, for one
 * viewer at a time; each call reports with a boolean whether it took effect. NONE is the fallback
 * whose every call returns false, so callers can check available() first and treat false as
 * nothing shown.
 */
package at.pelnolin.vystormchat;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Tab list entries that do not belong to any player. Version specific code
 * lives behind this interface.
 *
 * <p>On versions without this support all calls of {@link #NONE} return
 * {@code false}.
 */
interface FakeEntries {

    FakeEntries NONE = new FakeEntries() {
        @Override
        public boolean available() {
            return false;
        }

        @Override
        public boolean ordered() {
            return false;
        }

        @Override
        public boolean add(Player viewer, Collection<TabDiff.Fake> fakes) {
            return false;
        }

        @Override
        public boolean update(Player viewer, Collection<TabDiff.Fake> fakes) {
            return false;
        }

        @Override
        public boolean remove(Player viewer, Collection<UUID> ids) {
            return false;
        }
    };

    /**
     * False on NONE; callers use it to decide whether add, update and remove can do anything.
     */
    boolean available();

    /** Whether the entries appear in the given order. */
    boolean ordered();

    boolean add(Player viewer, Collection<TabDiff.Fake> fakes);

    boolean update(Player viewer, Collection<TabDiff.Fake> fakes);

    boolean remove(Player viewer, Collection<UUID> ids);
}
