/* Stand-in for org.bukkit.command.SimpleCommandMap: commands kept in a knownCommands map (reached by reflection). */
package org.bukkit.command;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Label to command; every command is also kept under "prefix:label". */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).strip();
        String label = command.getName().toLowerCase(Locale.ROOT).strip();
        knownCommands.put(prefix + ":" + label, command);
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT).strip();
            knownCommands.put(prefix + ":" + a, command);
            knownCommands.putIfAbsent(a, command);
        }
        command.register(this);
        return knownCommands.putIfAbsent(label, command) == null;
    }

    @Override
    public synchronized Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split(" ");
        Command command = getCommand(words[0]);
        if (command == null) return false;
        // An exception thrown by execute passes straight out of dispatch here, whereas Bukkit
        // wraps it in a CommandException.
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }
}
