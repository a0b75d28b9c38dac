/*
 * Stand-in for Vystorm Core's server network: stand-in servers on this machine joined over the
 * loopback interface. A server listens on the port of option --network-port and connects to the
 * ports of --network-peers (comma list; retried every two seconds); it is named by
 * --network-name. Frames: HELLO (name, players), PLAYERS (count), DATA (channel, payload).
 */
package standin.core;

import Vystorm.vystorm_core.network.Network;
import Vystorm.vystorm_core.network.NetworkServer;
import Vystorm.vystorm_core.network.Subscription;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/** This server's end of the network. */
final class CoreNetwork implements Network {
    private static final int HELLO = 0, PLAYERS = 1, DATA = 2;
    private final String name;
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Map<String, List<BiConsumer<String, byte[]>>> listeners = new ConcurrentHashMap<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private volatile ServerSocket listening;
    private volatile boolean running = true;
    private volatile int players;

    CoreNetwork(String name, int port, List<Integer> peers) throws IOException {
        this.name = name;
        if (port > 0) {
            listening = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
            thread("accept", () -> {
                while (running) {
                    try {
                        Socket socket = listening.accept();
                        thread("link", () -> serve(socket));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
        }
        for (int peer : peers) thread("peer-" + peer, () -> {
            while (running) {
                try {
                    serve(new Socket(InetAddress.getLoopbackAddress(), peer));
                } catch (IOException notYet) {
                    // the peer is not up (yet): try again
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        });
    }

    private void thread(String what, Runnable run) {
        Thread thread = new Thread(run, "core-network-" + what);
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    /** One connection to another server. */
    private static final class Link implements NetworkServer {
        final String name;
        final DataOutputStream out;
        volatile boolean connected = true;
        volatile int players;

        Link(String name, DataOutputStream out, int players) {
            this.name = name;
            this.out = out;
            this.players = players;
        }

        @Override public String name() { return name; }
        @Override public boolean connected() { return connected; }
        @Override public int players() { return players; }

        synchronized void send(int type, String channel, byte[] payload, int count) {
            try {
                out.writeByte(type);
                if (type == DATA) {
                    out.writeUTF(channel);
                    out.writeInt(payload.length);
                    out.write(payload);
                } else {
                    if (type == HELLO) out.writeUTF(channel);
                    out.writeInt(count);
                }
                out.flush();
            } catch (IOException broken) {
                connected = false;
            }
        }
    }

    /** Greets, then reads frames until the connection ends. */
    private void serve(Socket socket) {
        sockets.add(socket);
        Link link = null;
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            synchronized (out) {
                out.writeByte(HELLO);
                out.writeUTF(name);
                out.writeInt(players);
                out.flush();
            }
            if (in.readByte() != HELLO) return;
            link = new Link(in.readUTF(), out, in.readInt());
            links.put(link.name, link);
            CorePlugin.print("console", "network: connected to " + link.name);
            while (running) {
                int type = in.readByte();
                if (type == PLAYERS) {
                    link.players = in.readInt();
                } else if (type == DATA) {
                    String channel = in.readUTF();
                    byte[] payload = in.readNBytes(in.readInt());
                    for (BiConsumer<String, byte[]> listener : listeners.getOrDefault(channel, List.of())) {
                        try {
                            listener.accept(link.name, payload);
                        } catch (RuntimeException failed) {
                            CorePlugin.print("console", "network: a listener of " + channel + " failed: " + failed);
                        }
                    }
                }
            }
        } catch (IOException ended) {
            // connection closed
        } finally {
            sockets.remove(socket);
            if (link != null) {
                link.connected = false;
                if (running) CorePlugin.print("console", "network: lost " + link.name);
            }
        }
    }

    /** Tells the other servers this server's player count when it changed. */
    void players(int count) {
        if (count == players) return;
        players = count;
        for (Link link : links.values()) if (link.connected) link.send(PLAYERS, null, null, count);
    }

    @Override public boolean connected() { return links.values().stream().anyMatch(l -> l.connected); }

    @Override public String serverName() { return name; }

    /** Every server of the network, this one first. */
    @Override
    public Collection<NetworkServer> servers() {
        List<NetworkServer> all = new ArrayList<>(List.of(new Link(name, null, players)));
        all.addAll(links.values());
        return all;
    }

    @Override
    public void broadcast(String channel, byte[] payload) {
        for (Link link : links.values()) if (link.connected) link.send(DATA, channel, payload, 0);
    }

    @Override
    public Subscription subscribe(String channel, BiConsumer<String, byte[]> listener) {
        List<BiConsumer<String, byte[]>> list = listeners.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>());
        list.add(listener);
        return () -> list.remove(listener);
    }

    /** Console verb "network": this server's name and its links. */
    void status() {
        CorePlugin.print("console", "network: " + name + (listening == null ? "" : " on port " + listening.getLocalPort()));
        links.values().forEach(l -> CorePlugin.print("console", "network: " + l.name + " "
                + (l.connected ? "connected, " + l.players + " players" : "disconnected")));
    }

    void close() {
        running = false;
        try {
            if (listening != null) listening.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        sockets.forEach(socket -> {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        });
        threads.forEach(Thread::interrupt);
    }
}
