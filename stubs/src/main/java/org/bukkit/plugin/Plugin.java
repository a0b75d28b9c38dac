/* Stand-in for org.bukkit.plugin.Plugin: a loaded plugin as others see it. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plugin. */
public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    Logger getLogger();
    Server getServer();
    File getDataFolder();
    void onEnable();
    void onDisable();
}
