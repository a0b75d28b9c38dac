/* Stand-in for org.bukkit.command.ConsoleCommandSender: the server console as a sender. */
package org.bukkit.command;

/** The console. */
public interface ConsoleCommandSender extends CommandSender {}
