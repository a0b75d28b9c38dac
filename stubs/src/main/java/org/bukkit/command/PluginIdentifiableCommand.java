/* Stand-in for org.bukkit.command.PluginIdentifiableCommand: a command that names its plugin. */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command belonging to a plugin. */
public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
