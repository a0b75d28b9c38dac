/*
 * Stand-in for Vystorm Core's per-plugin language file: MiniMessage texts by dot key, rendered in
 * the receiver's language with the placeholder pairs as tags.
 */
package Vystorm.vystorm_core.lang;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One plugin's texts. Placeholders come as pairs: name, value; a value may be a Component. A
 * missing key renders as the key itself, except in {@code plain}, which gives null.
 */
public interface Lang {
    void send(CommandSender to, String key, Object... placeholders);

    void actionBar(Player to, String key, Object... placeholders);

    Component component(CommandSender viewer, String key, Object... placeholders);

    Component component(String language, String key, Object... placeholders);

    /** The text without styling; null when the key is missing. */
    String plain(CommandSender viewer, String key, Object... placeholders);

    String plain(String language, String key, Object... placeholders);

    /** A multi-line text (a YAML list or lines split at newlines). */
    List<Component> lines(CommandSender viewer, String key, Object... placeholders);

    /** The unrendered text; null when the key is missing. */
    String raw(String language, String key);

    boolean has(String key);

    /** A reference Core resolves in each viewer's language where it shows the text. */
    String ref(String key);

    String language(CommandSender viewer);

    /** Reads the language files again. */
    void reload();
}
