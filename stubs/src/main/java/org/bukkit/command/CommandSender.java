/* Stand-in for org.bukkit.command.CommandSender: who runs a command; an Adventure audience as on Paper. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** A player or the console. */
public interface CommandSender extends Permissible, Audience {
    String getName();
    /** Sends legacy text (section-sign colour codes). */
    void sendMessage(String message);
}
