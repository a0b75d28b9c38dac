/*
 * TabWire and TabRoster: a snapshot round trip (clipped text, blank names skipped without losing alignment),
 * foreign or broken payloads refused, and the roster's per-server cap, expiry and retain.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Checks the TabWire encoding against hand-made payloads and the roster's per-server bookkeeping.
 */
class TabWireTest {

    private static TabEntry entry(String name, int ping) {
        // The server "ignored" and remote=false are not carried: decoded entries come back with an
        // empty server and remote=true.
        return new TabEntry(UUID.randomUUID(), name, "Admin", "&c[A]", "", "ignored", "world", ping, false);
    }

    @Test
    void snapshotsRoundTripAndBrokenPayloadsAreRefused() {
        TabEntry bob = entry("bob", 137);
        // The blank name is dropped and the 300-character name is clipped to 256; bob must still
        // decode with his own fields, so skipping an entry does not shift the ones after it.
        byte[] wire = TabWire.snapshot(List.of(entry(" ", 5), entry("x".repeat(300), 9999), bob));
        TabWire.Message message = TabWire.decode(wire);
        assertEquals(TabWire.Type.SNAPSHOT, message.type());
        assertEquals(2, message.players().size());
        assertEquals(256, message.players().get(0).name().length());
        assertEquals(new TabEntry(bob.id(), "bob", "Admin", "&c[A]", "", "", "world", 137, true),
                message.players().get(1));
        assertEquals(TabWire.Type.BYE, TabWire.decode(TabWire.simple(TabWire.Type.BYE)).type());

        // A payload cut short by one byte must give null instead of a partial message.
        assertNull(TabWire.decode(Arrays.copyOf(wire, wire.length - 1)));
        // Hand-made payloads that do not parse must give null rather than throw.
        assertNull(TabWire.decode(new byte[] {2, 0, 0, 0}));
        assertNull(TabWire.decode(new byte[] {1, 3}));
        assertNull(TabWire.decode(new byte[] {1, 0, 0x01, (byte) 0xF5}));
    }

    @Test
    void rosterCapsExpiresAndRetains() {
        TabRoster roster = new TabRoster();
        // With a cap of 2 only two of the three players are kept, and the server name is stored as
        // given.
        roster.apply("Hub", List.of(entry("a", 0), entry("b", 0), entry("c", 0)), 1000, 2);
        assertEquals(2, roster.players().size());
        assertEquals("Hub", roster.players().getFirst().server());
        roster.apply("b", List.of(entry("d", 0)), 2000, 5);
        long changes = roster.changes();
        // "HUB" and "B" keep both servers, so retain compares case-insensitively; nothing is
        // removed and the change counter stays the same.
        assertEquals(0, roster.retain(Set.of("HUB", "B")));
        // Hub, applied at 1000, is exactly 5000 old at 6000 and is kept; at 6001 it expires, and
        // the count of 1 covers one server holding two players.
        assertEquals(0, roster.expire(6000, 5000));
        assertEquals(changes, roster.changes());
        assertEquals(1, roster.expire(6001, 5000));
        // Retaining only "hub", which has already expired, drops b as well and leaves no players.
        assertEquals(1, roster.retain(Set.of("hub")));
        assertEquals(List.of(), roster.players());
    }
}
