/*
 * The chest menus of ChatMenu and Reports. A Menu is the holder of its own inventory and keeps a
 * click handler per slot. Clicks cancels every click and drag while a Menu is the top inventory,
 * so no item can be taken or put in, and runs the handler of a clicked top slot on the next tick,
 * after the click has finished, so a handler may open another menu or close this one. item builds
 * an icon from language keys; plain and lines switch off the italics the game gives item names.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.compat.InventoryCompatInterface;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** A chest menu whose slots run handlers when clicked. */
final class Menu implements InventoryHolder {

    private final Map<Integer, BiConsumer<Player, ClickType>> handlers = new ConcurrentHashMap<>();
    /** Set by create right after the holder exists, as the inventory is created with it. */
    private Inventory inventory;

    private Menu() {
    }

    /** An empty menu of {@code rows} rows of nine. */
    static Menu create(Component title, int rows) {
        Menu menu = new Menu();
        menu.inventory = platform().createInventory(menu, rows * 9, title);
        return menu;
    }

    /** Puts the item in the slot; a null handler makes it a display only. */
    void set(int slot, ItemStack item, BiConsumer<Player, ClickType> handler) {
        inventory.setItem(slot, item);
        if (handler == null) {
            handlers.remove(slot);
        } else {
            handlers.put(slot, handler);
        }
    }

    void open(Player player) {
        player.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** An icon named by {@code nameKey}, with the lines of {@code loreKey} unless null, in the player's language. */
    static ItemStack item(Lang lang, Player player, Material material, String nameKey, String loreKey,
                          Object... placeholders) {
        PlatformCompatInterface platform = platform();
        ItemStack item = new ItemStack(material);
        platform.editMeta(item, meta -> {
            platform.displayName(meta, plain(lang.component(player, nameKey, placeholders)));
            if (loreKey != null) platform.lore(meta, lines(lang.lines(player, loreKey, placeholders)));
        });
        return item;
    }

    /** Not italic unless the text says so. */
    static Component plain(Component text) {
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    static List<Component> lines(List<Component> lines) {
        return lines.stream().map(Menu::plain).toList();
    }

    private static PlatformCompatInterface platform() {
        return ChatPlugin.instance().core().compat().platform();
    }

    /** Keeps menus read-only and dispatches their clicks. */
    static final class Clicks implements Listener {

        private final JavaPlugin plugin;
        private final InventoryCompatInterface inventories;

        Clicks(JavaPlugin plugin, InventoryCompatInterface inventories) {
            this.plugin = plugin;
            this.inventories = inventories;
        }

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            Inventory top = inventories.top(event.getView());
            if (!(top.getHolder() instanceof Menu menu)) return;
            // Clicks in the player's own inventory below are cancelled too: a shift-click there
            // would move items into the menu.
            event.setCancelled(true);
            BiConsumer<Player, ClickType> handler = event.getRawSlot() < top.getSize()
                    ? menu.handlers.get(event.getRawSlot()) : null;
            if (handler != null && event.getWhoClicked() instanceof Player player) {
                ClickType click = event.getClick();
                Bukkit.getScheduler().runTask(plugin, () -> handler.accept(player, click));
            }
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            if (inventories.top(event.getView()).getHolder() instanceof Menu) event.setCancelled(true);
        }
    }
}
