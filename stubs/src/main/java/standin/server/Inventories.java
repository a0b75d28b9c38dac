/*
 * Inventories of the stand-in server (stands in for the server's inventory and view objects): chests made by
 * createInventory, a player's own inventory, and the open view. An opened chest is printed to its viewer as
 * "inventory: <title> (<rows> rows)" and one "slot N: <name> [<type>] | <lore> …" line per filled slot; a slot
 * changed while open is printed again.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/** Inventories and views. */
final class Inventories {
    private Inventories() {}

    /** A chest-like inventory with a title. */
    static class Chest implements Inventory {
        private final InventoryHolder holder;
        private final ItemStack[] items;
        final Component title;
        final Set<StandInPlayer> viewers = new CopyOnWriteArraySet<>();

        Chest(InventoryHolder holder, int size, Component title) {
            if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
            this.holder = holder;
            this.items = new ItemStack[size];
            this.title = title == null ? Component.text("Chest") : title;
        }

        Chest(int size) {
            this.holder = null;
            this.items = new ItemStack[size];
            this.title = Component.empty();
        }

        @Override public int getSize() { return items.length; }
        @Override public ItemStack getItem(int slot) { return items[slot]; }
        @Override public InventoryHolder getHolder() { return holder; }

        @Override
        public void setItem(int slot, ItemStack item) {
            items[slot] = item == null || item.getType().isAir() ? null : item;
            for (StandInPlayer viewer : viewers) StandInServer.print(viewer.getName(), "slot " + slot + ": " + text(items[slot]));
        }
    }

    /** A player's inventory: 0-35 storage (0-8 the hotbar), 36-39 armour (boots first), 40 the off hand. */
    static final class Own extends Chest implements PlayerInventory {
        int held;

        Own() {
            super(41);
        }

        private ItemStack orAir(int slot) { return getItem(slot) == null ? new ItemStack(org.bukkit.Material.AIR) : getItem(slot); }

        private ItemStack[] range(int from, int to) {
            ItemStack[] out = new ItemStack[to - from];
            for (int i = from; i < to; i++) out[i - from] = getItem(i);
            return out;
        }

        @Override public ItemStack getItemInMainHand() { return orAir(held); }
        @Override public ItemStack getItemInOffHand() { return orAir(40); }
        @Override public ItemStack[] getStorageContents() { return range(0, 36); }
        @Override public ItemStack[] getArmorContents() { return range(36, 40); }
    }

    /** What a player has open: a chest on top of their own inventory. */
    record View(StandInPlayer player, Chest top) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public Player getPlayer() { return player; }

        /** The view as text lines. */
        List<String> text() {
            List<String> lines = new ArrayList<>();
            lines.add("inventory: " + StandInServer.plain(top.title) + " (" + top.getSize() / 9 + " rows)");
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (top.getItem(slot) != null) lines.add("slot " + slot + ": " + Inventories.text(top.getItem(slot)));
            }
            return lines;
        }
    }

    /** "Name [type xN, glint] | lore line | …", or "empty". */
    static String text(ItemStack item) {
        if (item == null || item.getType().isAir()) return "empty";
        String type = item.getType().name().toLowerCase(Locale.ROOT);
        ItemMeta meta = item.getItemMeta();
        StringBuilder out = new StringBuilder(meta != null && meta.displayName() != null ? StandInServer.plain(meta.displayName()) : type.replace('_', ' '));
        out.append(" [").append(type);
        if (item.getAmount() != 1) out.append(" x").append(item.getAmount());
        if (meta != null && Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) out.append(", glint");
        out.append(']');
        if (meta != null && meta.lore() != null) for (Component line : meta.lore()) out.append(" | ").append(StandInServer.plain(line));
        return out.toString();
    }
}
