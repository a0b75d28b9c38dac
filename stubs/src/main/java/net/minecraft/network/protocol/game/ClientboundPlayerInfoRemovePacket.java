/*
 * Stand-in for the server's player-info remove packet (net.minecraft): the tab list rows a client drops.
 */
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

/** Removes tab list rows by id. */
public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet {
}
