/*
 * Stand-in for Vystorm Core's dialogs: full dialogs, yes/no confirmations and one-line prompts,
 * each checked against a predicate before an answer is taken.
 */
package Vystorm.vystorm_core.compat.dialog;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Dialogs. Titles and texts given as String are language refs or MiniMessage. */
public interface DialogInterface {
    void open(Plugin owner, Player player, DialogRequest request);

    void confirm(Plugin owner, Player player, String title, String body, Runnable yes, Runnable no,
                 Predicate<Player> valid);

    void prompt(Plugin owner, Player player, String title, String question, String initial,
                Consumer<String> answer, Runnable cancel, Predicate<Player> valid);
}
