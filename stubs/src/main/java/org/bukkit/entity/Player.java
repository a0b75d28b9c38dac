/* Stand-in for org.bukkit.entity.Player: an online player (implemented by standin.server). */
package org.bukkit.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** An online player: an entity, a command sender and a known player at once. */
public interface Player extends Entity, OfflinePlayer, CommandSender {
    @Override String getName();
    Component displayName();
    boolean canSee(Player other);
    PlayerInventory getInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    boolean performCommand(String commandLine);
    List<MetadataValue> getMetadata(String key);
    int getPing();
    int getStatistic(Statistic statistic);
    void playerListName(Component name);
    void setPlayerListName(String name);
    /** Paper's place in the tab list; the plugin looks it up by reflection. */
    void setPlayerListOrder(int order);
    /** Legacy-text tab list header and footer (Spigot's form). */
    void setPlayerListHeaderFooter(String header, String footer);
    void showEntity(Plugin plugin, Entity entity);
}
