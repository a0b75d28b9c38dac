/*
 * Stand-in for Vystorm Core's command context: the sender, the typed label, the parsed arguments
 * and the replies in the owning plugin's language.
 */
package Vystorm.vystorm_core.commands;

import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** One run of a command node. */
public interface CommandContext {
    CommandSender sender();

    /** The sender as a player (player-only nodes). */
    Player player();

    /** The label as typed, e.g. "ch". */
    String label();

    /** An argument's value, or null when an optional one was left out. */
    String get(String name);

    Optional<String> optional(String name);

    /** Sends a language key of the command's plugin to the sender. */
    void reply(String key, Object... placeholders);

    /** An error to throw: the sender gets the key, the command stops. */
    RuntimeException fail(String key, Object... placeholders);

    /** Core's name for a value word in the sender's language, e.g. "off". */
    String valueName(String word);

    /** The first of the words the input names (in English or the sender's language), else null. */
    String keyword(String input, String... words);

    CommandSpec.Registration registration();
}
