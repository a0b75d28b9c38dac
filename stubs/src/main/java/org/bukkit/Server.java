/* Stand-in for org.bukkit.Server: what plugins ask of the running server (implemented by standin.server). */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    /** An online player whose name starts with the given text (an exact match first). */
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    Entity getEntity(UUID id);
    World getWorld(String name);
    ConsoleCommandSender getConsoleSender();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    CommandMap getCommandMap();
    int getMaxPlayers();
    double[] getTPS();
    boolean isPrimaryThread();
    Inventory createInventory(InventoryHolder holder, int size, Component title);
    Logger getLogger();
    String getName();
}
