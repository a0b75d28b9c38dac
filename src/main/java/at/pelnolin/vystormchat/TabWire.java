/*
 * Encodes and decodes the tab messages servers exchange over CHANNEL. Every message starts with
 * VERSION and the Type ordinal as single bytes; BYE and REQUEST stop there. A SNAPSHOT adds an
 * unsigned short count, then per player a UUID as two longs, five modified UTF-8 strings and a
 * short ping. decode mirrors snapshot field for field, so the two must change together, and
 * reordering Type changes the ordinals on the wire.
 */
package at.pelnolin.vystormchat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The plugin's own codec for tab data sent between servers: a version byte, a type byte and, for
 * snapshots, a bounded list of players whose strings are sent piece by piece and clipped to
 * {@link #MAX_TEXT}.
 */
final class TabWire {

    static final String CHANNEL = "vystormchat:tab";
    static final int VERSION = 1;
    static final int MAX_PLAYERS = 500;
    /** Maximum length of each string, in characters. */
    static final int MAX_TEXT = 256;

    enum Type {
        SNAPSHOT, BYE, REQUEST
    }

    /** A decoded message: the sender's player list for a snapshot, empty otherwise. */
    record Message(Type type, List<TabEntry> players) {
    }

    private TabWire() {
    }

    static byte[] snapshot(List<TabEntry> players) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            out.writeByte(Type.SNAPSHOT.ordinal());
            // Lists longer than MAX_PLAYERS are cut to their first 500 entries, which keeps the
            // count within what decode accepts.
            int count = Math.min(players.size(), MAX_PLAYERS);
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                TabEntry player = players.get(i);
                out.writeLong(player.id().getMostSignificantBits());
                out.writeLong(player.id().getLeastSignificantBits());
                text(out, player.name());
                text(out, player.group());
                text(out, player.prefix());
                text(out, player.suffix());
                text(out, player.world());
                // The ping goes out as two bytes and decode reads it unsigned, so only 0 to 65535
                // round-trips unchanged.
                out.writeShort(player.ping());
            }
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible); // in-memory
        }
        return bytes.toByteArray();
    }

    static byte[] simple(Type type) {
        // Only the two header bytes; decode returns such messages with an empty player list.
        return new byte[] { (byte) VERSION, (byte) type.ordinal() };
    }

    private static void text(DataOutputStream out, String value) throws IOException {
        // Null becomes an empty string, and clipping to 256 characters keeps writeUTF far below
        // its 65535-byte limit, since each char takes at most three bytes.
        String clipped = value == null ? "" : value;
        if (clipped.length() > MAX_TEXT) {
            clipped = clipped.substring(0, MAX_TEXT);
        }
        out.writeUTF(clipped);
    }

    /** Decodes defensively: a foreign or corrupt payload is null (and ignored), never an exception. */
    static Message decode(byte[] data) {
        // Fewer than two bytes cannot hold the header, and anything over 1 MiB is dropped before
        // parsing.
        if (data == null || data.length < 2 || data.length > (1 << 20)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readUnsignedByte() != VERSION) {
                return null;
            }
            int type = in.readUnsignedByte();
            if (type < 0 || type >= Type.values().length) {
                return null;
            }
            // Non-snapshot types ignore any bytes after the header.
            if (Type.values()[type] != Type.SNAPSHOT) {
                return new Message(Type.values()[type], List.of());
            }
            int count = in.readUnsignedShort();
            // A count above the cap cannot have come from snapshot, so the whole message is
            // rejected.
            if (count > MAX_PLAYERS) {
                return null;
            }
            List<TabEntry> players = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                UUID id = new UUID(in.readLong(), in.readLong());
                String name = read(in);
                String group = read(in);
                String prefix = read(in);
                String suffix = read(in);
                String world = read(in);
                int ping = in.readUnsignedShort();
                // Blank names are skipped only after all their fields are read, so the players
                // after them stay aligned; the empty server is filled in later by TabRoster.apply.
                if (!name.isBlank()) {
                    players.add(new TabEntry(id, name, group, prefix, suffix, "", world, ping, true));
                }
            }
            return new Message(Type.SNAPSHOT, players);
        } catch (IOException | RuntimeException broken) {
            // A truncated payload ends in an EOFException and malformed UTF in another
            // IOException, and both become null like any runtime failure.
            return null;
        }
    }

    private static String read(DataInputStream in) throws IOException {
        String value = in.readUTF();
        // The text is clipped again on read because a sender need not keep to MAX_TEXT.
        return value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }
}
