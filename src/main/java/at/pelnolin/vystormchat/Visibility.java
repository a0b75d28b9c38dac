/*
 * Decides whether a player may send on a channel and how each viewer receives a message.
 * writeProblem checks permission, world, group membership and region in that order and returns the
 * key of the first failing check. reach settles self, ignore, normal reading and spy in turn, and
 * uses inScope to test whether the viewer falls inside the channel's scope for that sender.
 */
package at.pelnolin.vystormchat;

import java.util.Locale;
import java.util.function.Predicate;

/** Who can read, who can write and through which eyes. Pure functions over snapshots. */
final class Visibility {

    private Visibility() {
    }

    enum Reach {
        NONE,
        NORMAL,
        /** Seen through social spy. */
        SPY
    }

    /** Returns the key of the write restriction, or null if sending is allowed. */
    static String writeProblem(Channel channel, PlayerState sender, Predicate<String> hasPermission) {
        if (!channel.writable(hasPermission)) {
            return "channel-no-write";
        }
        if (!channel.inWorld(sender.worldName())) {
            return "channel-wrong-world";
        }
        // Group scopes with a forward command skip the membership check; otherwise the key is
        // built from the scope, so PARTY gives "channel-no-party".
        if (channel.scope().group() && channel.forwardCommand().isEmpty()
                && sender.groupOf(channel.scope()) == null) {
            return "channel-no-" + channel.scope().name().toLowerCase(Locale.ROOT);
        }
        if (channel.scope() == Channel.Scope.REGION && sender.region(channel.regionKinds()) == null) {
            return "channel-no-region";
        }
        return null;
    }

    /** How {@code viewer} reads a message from {@code sender} on {@code channel}. */
    static Reach reach(
            Channel channel,
            PlayerState sender,
            PlayerState viewer,
            Predicate<String> viewerHasPermission,
            boolean viewerListeningToChannel,
            boolean viewerIgnoresSender,
            boolean viewerSpies) {
        // Senders always see their own message, before ignore or permissions are consulted.
        if (viewer.id().equals(sender.id())) {
            return Reach.NORMAL;
        }
        // An ignored sender is hidden from the viewer, including on spy.
        if (viewerIgnoresSender) {
            return Reach.NONE;
        }
        boolean readable = channel.readable(viewerHasPermission);
        // Normal reading needs all three: read permission, listening to the channel and being in
        // scope.
        if (readable && viewerListeningToChannel && inScope(channel, sender, viewer)) {
            return Reach.NORMAL;
        }
        // Otherwise only spies on spyable channels see it.
        if (viewerSpies && channel.spy()) {
            return Reach.SPY;
        }
        return Reach.NONE;
    }

    static boolean inScope(Channel channel, PlayerState sender, PlayerState viewer) {
        // The viewer's world is checked against the channel first, whatever the scope.
        if (!channel.inWorld(viewer.worldName())) {
            return false;
        }
        // The switch has no default, so adding a Scope constant fails to compile until it is
        // handled here.
        return switch (channel.scope()) {
            case GLOBAL, NETWORK -> true;
            case WORLD -> sender.world() != null && sender.world().equals(viewer.world());
            case LOCAL -> {
                if (sender.world() == null || !sender.world().equals(viewer.world())) {
                    yield false;
                }
                double dx = sender.x() - viewer.x();
                double dy = sender.y() - viewer.y();
                double dz = sender.z() - viewer.z();
                // Comparing squares avoids a square root: with radius 10, an offset of 6, 0, 8
                // gives 100, which is still in range. The double cast keeps radius times radius
                // from overflowing int.
                yield dx * dx + dy * dy + dz * dz <= (double) channel.radius() * channel.radius();
            }
            case REGION -> {
                String region = sender.region(channel.regionKinds());
                // Only the sender's region among the channel's region kinds counts, and the viewer
                // must be in that same region.
                yield region != null && viewer.regions().contains(region);
            }
            case PARTY, CITY, FACTION -> {
                String group = sender.groupOf(channel.scope());
                // Both players need the same non-null group, so two players with no party never
                // match.
                yield group != null && group.equals(viewer.groupOf(channel.scope()));
            }
        };
    }
}
