/* Stand-in for org.bukkit.plugin.PluginManager: plugins by name, listener registration, events and permissions. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** The server's plugins and event bus. */
public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    /** Registers every @EventHandler method of the listener for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs the event through the listeners by priority, skipping ignoreCancelled ones once it is cancelled. */
    void callEvent(Event event);
    Permission getPermission(String name);
}
