/*
 * Keeps the shared TabRoster in line with what other servers announce over a Link, and announces
 * our own players. start subscribes, and receive turns SNAPSHOT, BYE and REQUEST messages into
 * roster updates or a pending send. pump runs once per tick: it handles reconnects, drops servers
 * the link no longer lists and peers that fell silent, and publishes our list when it changed, was
 * asked for or grew stale. The roster's change counter lets pump report whether remote entries
 * changed; stop sends BYE, closes the subscription and empties the roster.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Exchange of the player list between servers.
 *
 * Sends our players when they change and at least every {@code REPUBLISH_MILLIS} as a
 * heartbeat. Records from servers that stopped reporting expire.
 */
final class TabNetwork {

    /** Milliseconds after which an unchanged list is broadcast again. */
    static final long REPUBLISH_MILLIS = 10_000L;

    /** Transport the tab lists are exchanged over. */
    interface Link {
        boolean connected();

        String serverName();

        Collection<String> servers();

        int networkPlayers();

        void broadcast(byte[] payload);

        AutoCloseable subscribe(BiConsumer<String, byte[]> receiver);
    }

    private final Link link;
    private final TabRoster roster;
    private AutoCloseable subscription;

    /**
     * Null forces the next publish no matter how long ago the last one was.
     */
    private List<TabEntry> lastSent;
    private long lastSentAt;
    private boolean wasConnected;
    private boolean forceSend;
    /** The roster's change count when the last pump ended. */
    private long seenChanges;
    /**
     * Used until limits is called.
     */
    private int timeoutSeconds = 30;
    private int max = 200;

    TabNetwork(Link link, TabRoster roster) {
        this.link = link;
        this.roster = roster;
    }

    void limits(int timeoutSeconds, int maxPerServer) {
        this.timeoutSeconds = timeoutSeconds;
        this.max = maxPerServer;
    }

    boolean connected() {
        return link.connected();
    }

    boolean subscribed() {
        return subscription != null;
    }

    /** Players counted across every server, as the link reports them. */
    int networkPlayers() {
        return link.networkPlayers();
    }

    String serverName() {
        return link.serverName();
    }

    void start() {
        if (subscription != null) {
            return;
        }
        subscription = link.subscribe(this::receive);
        // The first pump after subscribing publishes at once.
        forceSend = true;
    }

    /** Drops remote players and announces ours away. */
    void stop() {
        // Never subscribed: nothing to close or announce, only remote entries to drop.
        if (subscription == null) {
            roster.clear();
            return;
        }
        if (link.connected()) {
            link.broadcast(TabWire.simple(TabWire.Type.BYE));
        }
        try {
            subscription.close();
        } catch (Exception ignored) {
            // Closing is best effort.
        }
        subscription = null;
        lastSent = null;
        roster.clear();
    }

    private void receive(String from, byte[] payload) {
        // Ignore messages without a sender and our own echoes.
        if (from == null || from.equalsIgnoreCase(link.serverName())) {
            return;
        }
        TabWire.Message message = TabWire.decode(payload);
        // Payloads that fail to decode are dropped.
        if (message == null) {
            return;
        }
        long now = System.currentTimeMillis();
        switch (message.type()) {
            case SNAPSHOT -> roster.apply(from, message.players(), now, max);
            case BYE -> roster.remove(from);
            // Only sets a flag; the list itself goes out on the next pump.
            case REQUEST -> forceSend = true; // a peer asked for our list
        }
    }

    /**
     * One network pass. Returns whether the remote roster changed and entries must be
     * re-applied. Publishes our players and discards long-silent peers.
     */
    boolean pump(long now, List<TabEntry> visibleLocal) {
        // Comparing the counter with the last pass's catches changes from snapshots and byes
        // received since then and from retain, expire and clear in this pass, in one test.
        long before = seenChanges;
        boolean connected = link.connected();
        // On reconnect the subscription is renewed, peers are asked for their lists and our own is
        // sent.
        if (connected && !wasConnected) {
            resubscribe();
            link.broadcast(TabWire.simple(TabWire.Type.REQUEST));
            forceSend = true;
        }
        if (!connected && wasConnected) {
            // Remote entries cannot be refreshed while disconnected.
            roster.clear();
        }
        wasConnected = connected;
        if (connected) {
            // The link's server list includes this server, so more than one entry means someone
            // else is listening.
            Set<String> live = new HashSet<>(link.servers());
            roster.retain(live);
            // A timeout of 30 seconds becomes 30000 ms.
            roster.expire(now, timeoutSeconds * 1000L);
            publish(now, visibleLocal, live.size() > 1);
        }
        seenChanges = roster.changes();
        return seenChanges != before;
    }

    /** Renews an existing subscription after a reconnect. */
    private void resubscribe() {
        // Nothing to renew before start has run.
        if (subscription == null) {
            return;
        }
        try {
            subscription.close();
        } catch (Exception ignored) {
            // Closing is best effort.
        }
        subscription = link.subscribe(this::receive);
    }

    /** Nobody listening means nothing is sent. */
    private void publish(long now, List<TabEntry> visibleLocal, boolean others) {
        if (!others) {
            // Forgetting the last list makes the first peer to appear get ours at once.
            lastSent = null;
            return;
        }
        List<TabEntry> current = new ArrayList<>(visibleLocal);
        // A list sent unchanged at 0 ms is sent again at 10000 ms or later.
        boolean due = forceSend || lastSent == null || !lastSent.equals(current)
                || now - lastSentAt >= REPUBLISH_MILLIS;
        if (!due) {
            return;
        }
        link.broadcast(TabWire.snapshot(current));
        lastSent = current;
        lastSentAt = now;
        // Cleared only after a broadcast, so a pending request survives any pass that did not
        // send.
        forceSend = false;
    }

    /** Other servers currently on the network. */
    Collection<String> others() {
        List<String> out = new ArrayList<>();
        // Removes this server's own name, ignoring case.
        for (String name : link.servers()) {
            if (!name.equalsIgnoreCase(link.serverName())) {
                out.add(name);
            }
        }
        return out;
    }
}
