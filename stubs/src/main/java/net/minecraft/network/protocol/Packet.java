/*
 * Stand-in for the server's network packet type (net.minecraft), which NmsFakeEntries finds by name on the
 * connection's send method.
 */
package net.minecraft.network.protocol;

/** What a connection sends to its client. */
public interface Packet {
}
