/*
 * Stand-in for the server's player-info update packet (net.minecraft) as NmsFakeEntries builds it by reflection:
 * a constructor (EnumSet of actions, list of entries), the actions by name, and an entry constructor filled by
 * parameter type (id, profile, listed, latency, game mode, display name, list order).
 */
package net.minecraft.network.protocol.game;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

/** Adds tab list rows to a client, or changes them. */
public record ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) implements Packet {

    /** What the packet sets on its entries. */
    public enum Action { ADD_PLAYER, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME, UPDATE_GAME_MODE, UPDATE_LIST_ORDER }

    /** One row. */
    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        Component displayName, int listOrder) {
    }
}
