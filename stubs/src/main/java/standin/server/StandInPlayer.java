/*
 * A player of the stand-in server (stands in for the server's player object): position, op flag, permissions
 * (explicit ones over plugin.yml defaults and children), metadata, inventory and open view. Everything it
 * receives (chat, action bar, titles, tab list, sounds, books, boss bars, opened inventories, shown displays) is
 * printed as "[name] …", one line each.
 */
package standin.server;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.title.TitlePart;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

/** An online player. */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final Inventories.Own inventory = new Inventories.Own();
    private volatile Map<String, Boolean> effective = Map.of();
    private volatile int effectiveFor = -1;
    volatile boolean op;
    volatile boolean online = true;
    volatile boolean dead;
    volatile int ping;
    private final boolean playedBefore;
    private volatile Location location;
    private volatile Inventories.View view;
    volatile Component listName;
    volatile int listOrder;
    final TabView tab;
    private String lastActionBar = "";
    private long lastActionBarAt;
    private String lastHeader = "", lastFooter = "";
    private final long joinTick;

    StandInPlayer(StandInServer server, String name, boolean op, Location location, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.id = idOf(name);
        this.op = op;
        this.location = location;
        this.playedBefore = playedBefore;
        this.joinTick = server.scheduler.currentTick();
        this.tab = new TabView(server, this);
    }

    /** The id an offline-mode server gives a name. */
    static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private void show(String kind, Component text) { StandInServer.print(name, kind, text); }

    /** Sets the position (and world). */
    void moveTo(Location next) { location = next.clone(); }

    /** Recomputed permissions after a change; see {@link #hasPermission}. */
    void permissionsChanged() { effectiveFor = -1; }

    Inventories.View view() { return view; }

    // ----- identity -----

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    /**
     * Always the plain name in this stub, while on Paper it is the display name set for the
     * player.
     */
    @Override public Component displayName() { return Component.text(name); }
    @Override public int getPing() { return ping; }

    @Override
    public int getStatistic(Statistic statistic) {
        // Every statistic gives the ticks since join in this stub, unlike a real player, whose
        // value for that statistic is its own count.
        return (int) (server.scheduler.currentTick() - joinTick);
    }

    @Override
    public boolean canSee(Player other) {
        if (other == this) return true;
        // Visibility here comes only from a true "vanished" metadata value, not from hidePlayer as
        // on a real server.
        for (MetadataValue value : other.getMetadata("vanished")) if (value.asBoolean()) return false;
        return true;
    }

    @Override public List<MetadataValue> getMetadata(String key) { return List.copyOf(metadata.getOrDefault(key, List.of())); }

    // ----- entity -----

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Fixed in this stub, while a real player's height changes with pose, such as when sneaking or
     * swimming.
     */
    @Override public double getHeight() { return 1.8; }
    @Override public boolean isDead() { return dead; }
    @Override public void remove() {}
    @Override public void setPersistent(boolean persistent) {}
    /**
     * Ignored in this stub; on a real server, false hides the entity from players until it is
     * shown to them.
     */
    @Override public void setVisibleByDefault(boolean visible) {}

    @Override
    public boolean addPassenger(Entity passenger) {
        // Returns true even when nothing was mounted, while the real method returns false when the
        // passenger could not be added.
        if (passenger instanceof Worlds.Display display) display.mount(this);
        return true;
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        if (entity instanceof TextDisplay display && !display.isDead()) {
            Player on = display instanceof Worlds.Display d ? d.vehicle : null;
            StandInServer.print(name, "display" + (on == null ? "" : " over " + on.getName()) + ": "
                    + StandInServer.plain(display.text()).replace("\n", " / "));
        }
    }

    // ----- permissions -----

    @Override public boolean isOp() { return op; }

    /** Explicitly set permissions (with their children) over the defaults of registered ones; else op. */
    @Override
    public boolean hasPermission(String permission) {
        String key = permission.toLowerCase(Locale.ROOT);
        Boolean set = effective().get(key);
        if (set != null) return set;
        Permission registered = server.plugins.getPermission(key);
        return registered != null ? registered.getDefault().getValue(op) : op;
    }

    private Map<String, Boolean> effective() {
        int version = server.plugins.permissionVersion.get() * 2 + (op ? 1 : 0);
        if (effectiveFor == version) return effective;
        Map<String, Boolean> out = new HashMap<>();
        for (Permission permission : server.plugins.permissions()) {
            if (permission.getDefault().getValue(op)) apply(out, permission.getName(), true, 0);
        }
        permissions.forEach((node, value) -> apply(out, node, value, 0));
        effective = out;
        effectiveFor = version;
        return out;
    }

    private void apply(Map<String, Boolean> out, String node, boolean value, int depth) {
        out.put(node.toLowerCase(Locale.ROOT), value);
        Permission registered = server.plugins.getPermission(node);
        if (registered == null || depth > 20) return;
        registered.getChildren().forEach((child, flag) -> apply(out, child, flag == value, depth + 1));
    }

    // ----- commands and inventories -----

    @Override
    public boolean performCommand(String line) {
        return server.commands.dispatch(this, line.startsWith("/") ? line.substring(1) : line);
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (view != null) view.top().viewers.remove(this);
        // Only an Inventories.Chest can be opened; any other inventory throws ClassCastException
        // here. No InventoryOpenEvent is fired, unlike on a real server.
        Inventories.View opened = new Inventories.View(this, (Inventories.Chest) top);
        view = opened;
        opened.top().viewers.add(this);
        for (String line : opened.text()) StandInServer.print(name, line);
        return opened;
    }

    @Override
    public void closeInventory() {
        Inventories.View open = view;
        if (open == null) return;
        // No InventoryCloseEvent is fired in this stub, unlike on a real server.
        view = null;
        open.top().viewers.remove(this);
        StandInServer.print(name, "inventory closed");
    }

    // ----- what the player receives -----

    @Override public void sendMessage(String message) { show("", StandInServer.legacy(message)); }
    @Override public void sendMessage(Component message) { show("", message); }
    @Override public void sendMessage(Component message, ChatType.Bound type) { show("", message); }

    @Override
    public void sendMessage(SignedMessage message, ChatType.Bound type) {
        show("", message.unsignedContent() != null ? message.unsignedContent() : Component.text(message.message()));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) { show("", message); }

    /** Shown unless it repeats the last action bar within three seconds (bars are resent to stay visible). */
    @Override
    public synchronized void sendActionBar(Component message) {
        String text = StandInServer.plain(message);
        long now = System.currentTimeMillis();
        if (text.equals(lastActionBar) && now - lastActionBarAt < 3000) return;
        lastActionBar = text;
        lastActionBarAt = now;
        if (!text.isEmpty()) show("actionbar: ", message);
    }

    @Override
    public synchronized void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        String h = StandInServer.plain(header), f = StandInServer.plain(footer);
        if (!h.equals(lastHeader)) show("tab header: ", header);
        if (!f.equals(lastFooter)) show("tab footer: ", footer);
        lastHeader = h;
        lastFooter = f;
    }

    @Override public void sendPlayerListHeader(Component header) { sendPlayerListHeaderAndFooter(header, StandInServer.legacy(lastFooter)); }
    @Override public void sendPlayerListFooter(Component footer) { sendPlayerListHeaderAndFooter(StandInServer.legacy(lastHeader), footer); }

    @Override
    public void setPlayerListHeaderFooter(String header, String footer) {
        sendPlayerListHeaderAndFooter(StandInServer.legacy(header), StandInServer.legacy(footer));
    }

    /** The name in everyone's tab list: printed as "[tablist] name: shown name" when it changes. */
    @Override
    public void playerListName(Component shown) {
        Component next = shown == null ? Component.text(name) : shown;
        if (listName != null && StandInServer.plain(listName).equals(StandInServer.plain(next))) return;
        listName = next;
        StandInServer.print("tablist", name + ": " + StandInServer.plain(next));
        TabView.changedForAll(server);
    }

    /** The place in everyone's tab list: higher orders come first (Paper's list order). */
    @Override
    public void setPlayerListOrder(int order) {
        listOrder = order;
        TabView.changedForAll(server);
    }

    /** The server-side player, as the server's internals reach it. */
    public TabView.Handle getHandle() { return tab.handle; }

    @Override public void setPlayerListName(String shown) { playerListName(shown == null ? null : StandInServer.legacy(shown)); }

    @Override
    public void showTitle(Title title) {
        show("title: ", title.title().append(Component.text(" / ")).append(title.subtitle()));
    }

    @Override
    public <T> void sendTitlePart(TitlePart<T> part, T value) {
        // Title times (TitlePart.TIMES) are ignored in this stub, while a real client uses them
        // for fade-in, stay and fade-out.
        if (part == TitlePart.TITLE) show("title: ", (Component) value);
        else if (part == TitlePart.SUBTITLE) show("subtitle: ", (Component) value);
    }

    @Override public void playSound(Sound sound) { StandInServer.print(name, "sound: " + sound.name().asString()); }
    @Override public void playSound(Sound sound, double x, double y, double z) { playSound(sound); }
    @Override public void playSound(Sound sound, Sound.Emitter emitter) { playSound(sound); }
    @Override public void showBossBar(BossBar bar) { show("bossbar: ", bar.name()); }

    @Override
    public void openBook(Book book) {
        show("book: ", book.title());
        book.pages().forEach(page -> show("page: ", page));
    }

    @Override public boolean equals(Object other) { return other instanceof StandInPlayer p && p.id.equals(id); }
    @Override public int hashCode() { return Objects.hash(id); }
    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
