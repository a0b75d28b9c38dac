/*
 * A player's tab list as the client shows it (stands in for the client's player list and for the server-side
 * player handle whose connection takes player-info packets): the players online with their list names and list
 * orders, and the rows packets added. Rows go by descending list order, then by profile name. After a change
 * the whole list is printed once on the next tick, as "[name] tab list: row | row | …", when it differs.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action;

/** One viewer's tab list. */
public final class TabView {
    private record Row(String sortName, Component display, int order) {}

    private final StandInServer server;
    private final StandInPlayer viewer;
    /** Rows added by packets, by id. */
    private final Map<UUID, Row> added = new ConcurrentHashMap<>();
    private final AtomicBoolean due = new AtomicBoolean();
    private String shown = "";
    /** What getHandle gives: the player's server-side handle. */
    public final Handle handle = new Handle();

    TabView(StandInServer server, StandInPlayer viewer) {
        this.server = server;
        this.viewer = viewer;
    }

    /** The server-side player; its connection sends packets to the client. */
    public final class Handle {
        public final Connection connection = new Connection();
    }

    /** The connection to the client. */
    public final class Connection {
        public void send(Packet packet) {
            if (packet instanceof ClientboundPlayerInfoUpdatePacket update) {
                for (ClientboundPlayerInfoUpdatePacket.Entry entry : update.entries()) {
                    Row old = update.actions().contains(Action.ADD_PLAYER) ? null : added.get(entry.profileId());
                    if (old == null && !update.actions().contains(Action.ADD_PLAYER)) continue;
                    boolean listed = update.actions().contains(Action.UPDATE_LISTED) ? entry.listed() : old != null;
                    if (!listed) {
                        added.remove(entry.profileId());
                        continue;
                    }
                    added.put(entry.profileId(), new Row(old == null ? entry.profile().name() : old.sortName,
                            update.actions().contains(Action.UPDATE_DISPLAY_NAME) && entry.displayName() != null
                                    ? entry.displayName().text() : old == null ? null : old.display,
                            update.actions().contains(Action.UPDATE_LIST_ORDER) ? entry.listOrder() : old == null ? 0 : old.order));
                }
            } else if (packet instanceof ClientboundPlayerInfoRemovePacket remove) {
                remove.profileIds().forEach(added::remove);
            }
            changed();
        }
    }

    /** Every online player's list shows a player's name and order, so all are printed again. */
    static void changedForAll(StandInServer server) {
        server.online.values().forEach(player -> player.tab.changed());
    }

    private void changed() {
        if (due.compareAndSet(false, true)) server.scheduler.runTask(null, this::print);
    }

    private void print() {
        due.set(false);
        List<Row> rows = new ArrayList<>(added.values());
        for (StandInPlayer player : server.online.values()) {
            if (viewer.canSee(player)) rows.add(new Row(player.getName(), player.listName, player.listOrder));
        }
        rows.sort(Comparator.comparingInt(Row::order).reversed().thenComparing(Row::sortName));
        List<String> names = new ArrayList<>();
        for (Row row : rows) names.add(row.display == null ? row.sortName : StandInServer.plain(row.display).strip());
        String text = String.join(" | ", names);
        if (!viewer.online || text.equals(shown)) return;
        shown = text;
        StandInServer.print(viewer.getName(), "tab list: " + text);
    }
}
