/*
 * TabNetwork over a link held in memory: a snapshot or bye received between two pumps is reported as a change,
 * our own echoes are ignored, a reconnect asks the peers for their lists, a request forces our list out again,
 * a lost connection empties the roster.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

/**
 * The in-memory link calls this server "a", records the type of every broadcast in sent, and keeps
 * the subscribed receiver so the test can inject peer messages between pumps.
 */
class TabNetworkTest {

    /**
     * Set to false, the link reports no connection and an empty server list.
     */
    private boolean connected = true;
    private BiConsumer<String, byte[]> receiver;
    private final List<TabWire.Type> sent = new ArrayList<>();

    private final TabNetwork.Link link = new TabNetwork.Link() {
        public boolean connected() { return connected; }
        public String serverName() { return "a"; }
        public Collection<String> servers() { return connected ? List.of("a", "b") : List.of(); }
        public int networkPlayers() { return 0; }
        public void broadcast(byte[] payload) { sent.add(TabWire.decode(payload).type()); }
        public AutoCloseable subscribe(BiConsumer<String, byte[]> r) { receiver = r; return () -> { }; }
    };

    @Test
    void reportsReceivedChangesAndAnswersRequests() {
        TabRoster roster = new TabRoster();
        TabNetwork network = new TabNetwork(link, roster);
        List<TabEntry> ours = List.of(new TabEntry(UUID.randomUUID(), "alice", "", "", "", "", "world", 0, false));
        byte[] carol = TabWire.snapshot(List.of(new TabEntry(UUID.randomUUID(), "carol", "", "", "", "", "w", 0, false)));
        network.start();
        // The first pump after start sends a REQUEST, then our SNAPSHOT, and reports no change
        // because nothing has arrived yet.
        assertFalse(network.pump(0, ours));
        assertEquals(List.of(TabWire.Type.REQUEST, TabWire.Type.SNAPSHOT), sent);

        // A message from "a", our own server name, counts as an echo and leaves the roster
        // unchanged.
        receiver.accept("a", carol);
        assertFalse(network.pump(100, ours), "own echo");
        receiver.accept("b", carol);
        assertTrue(network.pump(200, ours), "snapshot received between pumps");
        assertEquals("b", roster.players().getFirst().server());
        assertFalse(network.pump(300, ours));
        // The bye comes from "B" while carol's snapshot came from "b", and it still clears her, so
        // sender names match regardless of case.
        receiver.accept("B", TabWire.simple(TabWire.Type.BYE));
        assertTrue(network.pump(400, ours), "bye received between pumps");
        assertTrue(roster.isEmpty());

        sent.clear();
        assertFalse(network.pump(500, ours));
        assertEquals(List.of(), sent, "unchanged list within the republish time");
        // A peer's REQUEST makes the next pump send exactly one SNAPSHOT even though our list is
        // unchanged.
        receiver.accept("b", TabWire.simple(TabWire.Type.REQUEST));
        network.pump(600, ours);
        assertEquals(List.of(TabWire.Type.SNAPSHOT), sent);

        receiver.accept("b", carol);
        // Carol's snapshot is pending when the link drops; the pump must leave the roster empty
        // instead of applying it.
        connected = false;
        network.pump(700, ours);
        assertTrue(roster.isEmpty());
    }
}
