/*
 * Stand-in for Vystorm Core's view of another server in the network.
 */
package Vystorm.vystorm_core.network;

/** Another server: its name, whether it is reachable and its player count. */
public interface NetworkServer {
    String name();

    boolean connected();

    int players();
}
