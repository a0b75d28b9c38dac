/* Stand-in for org.bukkit.command.Command: a named command with aliases, permission and executor. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command; subclasses implement {@link #execute}. */
public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private String permission;
    private CommandMap map;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completions for the last argument; none unless a subclass offers some. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public void setPermission(String permission) { this.permission = permission; }

    /** Whether the sender may run it (no permission set, or the sender holds it). */
    public boolean testPermissionSilent(CommandSender sender) {
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Marks the command registered in a map; false when it already is in another. */
    public boolean register(CommandMap commandMap) {
        if (map != null && map != commandMap) return false;
        map = commandMap;
        return true;
    }

    /** Marks the command as no longer registered in that map. */
    public boolean unregister(CommandMap commandMap) {
        if (map != commandMap) return false;
        map = null;
        return true;
    }
}
