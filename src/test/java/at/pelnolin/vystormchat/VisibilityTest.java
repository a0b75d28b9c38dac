/*
 * Visibility: the order of reach (self before ignore, ignore before spy, spy only on spy channels), the
 * local radius edge, group scopes never matching two players without a group, and the order of the write
 * checks.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/**
 * Calls Visibility's static checks directly on channels parsed from inline settings and players
 * built by the helper below.
 */
class VisibilityTest {

    static PlayerState at(String name, String world, double x, String party) {
        // World and player ids come from the name bytes, so equal names give the same ids across
        // calls; every player stands at y 64, z 0.
        UUID worldId = UUID.nameUUIDFromBytes(world.getBytes());
        return PlayerState.basic(UUID.nameUUIDFromBytes(name.getBytes()), name, worldId, world, x, 64, 0)
                .withPosition(worldId, world, x, 64, 0, List.of(), party, party);
    }

    @Test
    void reachAndWriteChecksKeepTheirOrder() throws Exception {
        // Local has radius 10, spy enabled, read and write permissions and only the world "world";
        // party has no spy.
        Settings s = ChannelTest.settings("channels: {local: {scope: local, radius: 10, spy: true, read-permission: r,"
                + " write-permission: w, worlds: [world]}, party: {scope: party}}");
        Channel local = s.channel("local");
        Predicate<String> all = node -> true;
        PlayerState alice = at("alice", "world", 0, null);
        PlayerState edge = at("bob", "world", 10, null);
        PlayerState far = at("carol", "world", 10.01, null);
        // A distance of exactly 10 is still in reach, while 10.01 is not.
        assertEquals(Visibility.Reach.NORMAL, Visibility.reach(local, alice, edge, all, true, false, false));
        assertEquals(Visibility.Reach.NONE, Visibility.reach(local, alice, far, all, true, false, false));
        assertEquals(Visibility.Reach.SPY, Visibility.reach(local, alice, far, all, true, false, true));
        // With both trailing flags set, a player within range still gets NONE, so that flag is
        // checked before spy.
        assertEquals(Visibility.Reach.NONE, Visibility.reach(local, alice, edge, all, true, true, true));
        // The sender reaching itself stays NORMAL even without any permission and with that same
        // flag set.
        assertEquals(Visibility.Reach.NORMAL, Visibility.reach(local, alice, alice, node -> false, false, true, false));
        assertEquals(Visibility.Reach.SPY, Visibility.reach(local, alice, edge, node -> false, true, false, true));
        Channel party = s.channel("party");
        // Two players without a party never share the party scope, not even for spying.
        assertEquals(Visibility.Reach.NONE, Visibility.reach(party, alice, edge, all, true, false, true));
        // Sharing the party "red" is enough even across different worlds.
        assertEquals(Visibility.Reach.NORMAL,
                Visibility.reach(party, at("alice", "world", 0, "red"), at("bob", "nether", 0, "red"), all, true, false, false));
        assertEquals("channel-no-party", Visibility.writeProblem(party, alice, all));
        // Missing the write permission is reported before the wrong world.
        assertEquals("channel-no-write", Visibility.writeProblem(local, at("dave", "nether", 0, null), node -> false));
        assertEquals("channel-wrong-world", Visibility.writeProblem(local, at("dave", "Nether", 0, null), all));
        assertNull(Visibility.writeProblem(local, alice, all));
    }
}
