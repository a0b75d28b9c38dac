/*
 * Captures what a chat message shows off. take() copies the held item and, if asked, the whole
 * player inventory into a 54-slot array. The array is kept in a concurrent map under a fresh UUID
 * together with its creation time. The returned Snapshot carries that UUID, which inventoryButton
 * turns into a component running /vchat inventory with the id. open() then shows the stored copy
 * as a panel or, failing that, as a chest view. Entries expire after KEEP_MILLIS, checked on every
 * read and pruned by cleanup(), and Clicks cancels every click and drag while a View-held
 * inventory is on top.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.compat.InventoryCompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * The ways to show something in chat: the held item, your own inventory and your
 * position. Also keeps snapshots of showcased inventories, openable by all players for a while.
 */
final class Showcase {

    /** How long a showcased inventory stays openable. */
    private static final long KEEP_MILLIS = 600_000L;

    /**
     * Fields the caller did not ask for stay null, and NONE has all of them null.
     */
    record Snapshot(ItemStack item, UUID inventory, String owner, Location position) {
        static final Snapshot NONE = new Snapshot(null, null, null, null);
    }

    /**
     * created is wall-clock milliseconds; an entry expires once now minus created exceeds
     * KEEP_MILLIS, 600000 ms or ten minutes.
     */
    record Stored(String owner, ItemStack[] contents, long created) {}

    /**
     * A concurrent map, so the values iterator in cleanup() can remove entries while other calls
     * add new ones.
     */
    private final Map<UUID, Stored> inventories = new ConcurrentHashMap<>();

    /** Take the snapshots that this message asked for. */
    Snapshot take(Player player, boolean item, boolean inventory, boolean position) {
        ItemStack hand = null;
        if (item) {
            ItemStack held = player.getInventory().getItemInMainHand();
            // An empty hand becomes a fresh AIR stack rather than null, so a requested but empty
            // item differs from one not requested; item() renders both as the empty-hand text.
            hand = held.getType().isAir() ? new ItemStack(Material.AIR) : held.clone();
        }
        UUID stored = null;
        if (inventory) {
            PlayerInventory source = player.getInventory();
            // 54 slots like a double chest: storage in rows one to three, hotbar in row four, off hand in slot 50.
            ItemStack[] copy = new ItemStack[54];
            ItemStack[] storage = source.getStorageContents();
            // Storage slots 9..35 fill view slots 0..26, and hotbar slots 0..8 then fill 27..35.
            for (int i = 9; i < Math.min(36, storage.length); i++) copy[i - 9] = clone(storage[i]);
            for (int i = 0; i < 9 && i < storage.length; i++) copy[27 + i] = clone(storage[i]);
            // Armor from slot 45 on, helmet first.
            ItemStack[] armor = source.getArmorContents();
            // Armor index i goes to slot 48 minus i, so index 0 lands in 48 and index 3 in 45.
            for (int i = 0; i < armor.length && i < 4; i++) copy[45 + (3 - i)] = clone(armor[i]);
            copy[50] = clone(source.getItemInOffHand());
            // A new random UUID per call gives each message its own frozen copy, even for repeated
            // showcases by the same player.
            stored = UUID.randomUUID();
            inventories.put(stored, new Stored(player.getName(), copy, System.currentTimeMillis()));
        }
        // The location is cloned so that later movement does not change the showcased position.
        return new Snapshot(hand, stored, player.getName(), position ? player.getLocation().clone() : null);
    }

    private static ItemStack clone(ItemStack item) {
        // Air and null both become null, which leaves the slot empty in the view.
        return item == null || item.getType().isAir() ? null : item.clone();
    }

    // ----- Components -----

    static Component item(PlatformCompatInterface platform, Lang lang, String language, ItemStack item) {
        if (item == null || item.getType().isAir()) return lang.component(language, "showcase-empty-hand");
        Component name = platform.displayName(item);
        // Stacks of more than one get an aqua count prefix, e.g. 16 items show as 16x followed by
        // the name.
        return item.getAmount() > 1
            ? Component.text(item.getAmount() + "x ", NamedTextColor.AQUA).append(name)
            : name;
    }

    static Component inventoryButton(Lang lang, String language, UUID id, String owner, ChatPlugin plugin) {
        Stored snapshot = plugin.showcase().stored(id);
        // Checked when the component is built: an id that has already expired yields the expired
        // text, with no click action.
        if (snapshot == null) return lang.component(language, "showcase-expired");
        // Shown in the hover as an ISO-8601 UTC instant, the creation time plus 600000 ms.
        String expiry = Instant.ofEpochMilli(snapshot.created() + KEEP_MILLIS).toString();
        return lang.component(language, "showcase-inventory", "player", owner)
            .hoverEvent(HoverEvent.showText(lang.component(language, "showcase-inventory-hover", "player", owner, "time", expiry)))
            .clickEvent(ClickEvent.runCommand("/vchat inventory " + id));
    }

    // ----- Inventory view for everyone -----

    /** Holder that marks the read-only showcase view. */
    static final class View implements InventoryHolder {
        /**
         * Set by openChest right after createInventory, because the holder has to exist before the
         * inventory is created with it.
         */
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** Open as a panel if possible, otherwise as a chest. */
    void open(Player viewer, UUID id) {
        // Falls back to the chest view whenever openPanel returns false.
        if (!ChatPlugin.instance().openPanel(viewer, "showcase", id.toString())) {
            openChest(viewer, id);
        }
    }

    /** Snapshot, or null if unknown or expired. */
    Stored stored(UUID id) {
        Stored stored = inventories.get(id);
        // Still valid at exactly KEEP_MILLIS; openChest and cleanup() use the same boundary.
        return stored != null && System.currentTimeMillis() - stored.created() <= KEEP_MILLIS ? stored : null;
    }

    void openChest(Player viewer, UUID id) {
        ChatPlugin plugin = ChatPlugin.instance();
        Stored stored = inventories.get(id);
        // Expired entries are refused here even if cleanup() has not removed them yet.
        if (stored == null || System.currentTimeMillis() - stored.created() > KEEP_MILLIS) {
            plugin.lang().send(viewer, "showcase-expired");
            return;
        }
        PlatformCompatInterface platform = plugin.core().compat().platform();
        View view = new View();
        view.inventory = platform.createInventory(view, 54,
            plugin.lang().component(viewer, "showcase-inventory-title", "player", stored.owner()));
        for (int i = 0; i < 54; i++) {
            // Each item is cloned again, so the opened view never shares stacks with the stored
            // copy that later viewers open.
            if (stored.contents()[i] != null) view.inventory.setItem(i, stored.contents()[i].clone());
        }
        // Separator row between the hotbar and the armor.
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        // The panes get an empty display name through the compat layer, so hovering them shows no
        // item name.
        platform.editMeta(pane, meta -> platform.displayName(meta, Component.empty()));
        // take() never fills slots 36..44, so the panes overwrite nothing.
        for (int i = 36; i < 45; i++) view.inventory.setItem(i, pane);
        viewer.openInventory(view.inventory);
    }

    /** Throw away expired snapshots. */
    void cleanup() {
        long now = System.currentTimeMillis();
        Iterator<Stored> it = inventories.values().iterator();
        while (it.hasNext()) {
            if (now - it.next().created() > KEEP_MILLIS) it.remove();
        }
    }

    void clear() {
        // Drops every snapshot, expired or not; buttons already sent in chat then open only the
        // expired message.
        inventories.clear();
    }

    /** Cancels every click and drag in the showcase view so nothing can be taken out. */
    static final class Clicks implements Listener {

        private final InventoryCompatInterface inventories;

        Clicks(InventoryCompatInterface compat) {
            this.inventories = compat;
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            // Tests the holder of the top inventory returned by the compat interface, so clicks in
            // the viewer's own lower inventory are cancelled too while a View is open.
            if (inventories.top(event.getView()).getHolder() instanceof View) event.setCancelled(true);
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            // Drags are cancelled on the same rule, since a drag can place items without firing a
            // click event.
            if (inventories.top(event.getView()).getHolder() instanceof View) event.setCancelled(true);
        }
    }
}
