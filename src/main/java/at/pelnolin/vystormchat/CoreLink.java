/*
 * Backs the tab and chat networking interfaces with the core's Network service. Every method
 * resolves the service anew through network(). That yields null when the core has no network or
 * its classes cannot be linked. Each method then falls back to a neutral result: false, an empty
 * name or list, zero players, a dropped send or a no-op closeable. Catching LinkageError alongside
 * runtime exceptions keeps a core without the network classes from breaking these calls.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.network.Network;
import Vystorm.vystorm_core.network.NetworkServer;
import Vystorm.vystorm_core.network.Subscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

final class CoreLink implements TabNetwork.Link, ChatNetwork.Link {
    /**
     * Looked up on every call and never cached, so a network that appears later is used by the
     * next call.
     */
    private Network network() {
        try {
            return CoreApi.has("network") ? CoreApi.network() : null;
        } catch (RuntimeException | LinkageError missing) {
            return null;
        }
    }

    @Override
    public boolean connected() {
        Network network = network();
        try {
            return network != null && network.connected();
        } catch (RuntimeException | LinkageError failed) {
            return false;
        }
    }

    @Override
    public String serverName() {
        Network network = network();
        try {
            return network == null ? "" : network.serverName();
        } catch (RuntimeException | LinkageError failed) {
            return "";
        }
    }

    @Override
    public Collection<String> servers() {
        Network network = network();
        List<String> out = new ArrayList<>();
        try {
            if (network != null) {
                for (NetworkServer server : network.servers()) {
                    if (server.connected()) {
                        out.add(server.name());
                    }
                }
            }
        } catch (RuntimeException | LinkageError failed) {
            out.clear();
        }
        return out;
    }

    @Override
    public int networkPlayers() {
        Network network = network();
        int sum = 0;
        try {
            if (network != null) {
                for (NetworkServer server : network.servers()) {
                    if (server.connected()) {
                        sum += server.players();
                    }
                }
            }
            return sum;
        } catch (RuntimeException | LinkageError failed) {
            return 0;
        }
    }

    @Override
    public void broadcast(byte[] payload) {
        Network network = network();
        try {
            if (network != null) {
                network.broadcast(TabWire.CHANNEL, payload);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Best-effort; a failed send is dropped.
        }
    }

    @Override
    public AutoCloseable subscribe(BiConsumer<String, byte[]> listener) {
        Network network = network();
        if (network == null) {
            return () -> {};
        }
        try {
            Subscription subscription =
                    network.subscribe(TabWire.CHANNEL, listener::accept);
            return subscription::close;
        } catch (RuntimeException | LinkageError failed) {
            return () -> {};
        }
    }

    @Override
    public void broadcast(String channel, byte[] payload) {
        Network network = network();
        try {
            if (network != null) {
                network.broadcast(channel, payload);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Best-effort; a failed send is dropped.
        }
    }

    @Override
    public AutoCloseable subscribe(String channel, BiConsumer<String, byte[]> listener) {
        Network network = network();
        if (network == null) {
            return () -> {};
        }
        try {
            Subscription subscription = network.subscribe(channel, listener::accept);
            return subscription::close;
        } catch (RuntimeException | LinkageError failed) {
            return () -> {};
        }
    }
}
