/*
 * Stand-in for Vystorm Core's platform layer: Adventure text on items, displays and senders,
 * sounds, legacy text and server lookups, the same on Paper and Spigot.
 */
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Platform helpers. */
public interface PlatformCompatInterface {
    void sendMessage(CommandSender to, Component message);

    void playSound(Player player, Sound sound);

    /** The component as legacy section-sign text. */
    String legacy(Component component);

    CommandMap getCommandMap();

    /** A player known to the server by name, without a lookup; null when unknown. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    Component displayName(Player player);

    /** The item's shown name: its custom name or the material's. */
    Component displayName(ItemStack item);

    void displayName(ItemMeta meta, Component name);

    /** The item's lore, or null when it has none. */
    List<Component> lore(ItemMeta meta);

    void lore(ItemMeta meta, List<Component> lines);

    void editMeta(ItemStack item, Consumer<ItemMeta> edit);

    <M extends ItemMeta> void editMeta(ItemStack item, Class<M> type, Consumer<M> edit);

    Inventory createInventory(InventoryHolder holder, int size, Component title);

    void text(TextDisplay display, Component text);
}
