/* Stand-in for org.bukkit.command.CommandMap: the server's command registry. */
package org.bukkit.command;

/** Registered commands by label. */
public interface CommandMap {
    /** Registers under "prefix:name" and, when free, the plain name and aliases; false when the name was taken. */
    boolean register(String fallbackPrefix, Command command);
    Command getCommand(String label);
    /** Runs a command line (without slash); false when no command has that label. */
    boolean dispatch(CommandSender sender, String commandLine);
}
