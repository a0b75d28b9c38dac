/* Stand-in for me.clip.placeholderapi.PlaceholderAPI: replaces %placeholders% with values the stand-in knows. */
package me.clip.placeholderapi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;

/** Placeholder expansion: %player_name%, %player_uuid% and values set per player or for everyone. */
public final class PlaceholderAPI {
    private static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");
    private static final UUID EVERYONE = new UUID(0, 0);
    private static final Map<UUID, Map<String, String>> VALUES = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /** Sets a placeholder (without %) for one player, or for everyone when player is null; a null value removes it. */
    public static void define(UUID player, String placeholder, String value) {
        Map<String, String> values = VALUES.computeIfAbsent(player == null ? EVERYONE : player, id -> new ConcurrentHashMap<>());
        if (value == null) values.remove(placeholder);
        else values.put(placeholder, value);
    }

    /** Forgets every value (a new server start). */
    public static void clear() { VALUES.clear(); }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher token = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (token.find()) {
            String value = value(player, token.group(1));
            token.appendReplacement(out, Matcher.quoteReplacement(value == null ? token.group() : value));
        }
        return token.appendTail(out).toString();
    }

    private static String value(OfflinePlayer player, String name) {
        if (player != null) {
            if (name.equals("player_name")) return player.getName();
            if (name.equals("player_uuid")) return player.getUniqueId().toString();
            String own = VALUES.getOrDefault(player.getUniqueId(), Map.of()).get(name);
            if (own != null) return own;
        }
        return VALUES.getOrDefault(EVERYONE, Map.of()).get(name);
    }
}
