/*
 * Stand-in for Vystorm Core's server network: named servers exchanging payloads on channels.
 */
package Vystorm.vystorm_core.network;

import java.util.Collection;
import java.util.function.BiConsumer;

/** The network of servers this one belongs to. */
public interface Network {
    boolean connected();

    /** This server's name in the network. */
    String serverName();

    /** Every server of the network, this one included. */
    Collection<NetworkServer> servers();

    /** Sends a payload to every other server on the channel. */
    void broadcast(String channel, byte[] payload);

    /** Receives (sending server, payload) for the channel. */
    Subscription subscribe(String channel, BiConsumer<String, byte[]> listener);
}
