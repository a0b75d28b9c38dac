/*
 * Swaps :name: codes typed in chat for symbols taken from a lookup table. read builds that table
 * from a config section, lowercasing names, stripping colons and dropping entries that chat could
 * never match. It falls back to the built-in DEFAULTS only when no section exists. apply then
 * rewrites every well-formed code the table knows and leaves the rest untouched.
 */
package at.pelnolin.vystormchat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Word emojis: {@code :heart:} becomes {@code ❤}.
 *
 * <p>The table is configurable; the defaults apply when none is configured.
 */
final class Emojis {

    /** A {@code :name:} is what players type: short, no spaces. */
    private static final Pattern CODE = Pattern.compile(":([a-z0-9_+-]{1,32}):", Pattern.CASE_INSENSITIVE);

    /**
     * Built once at class load and unmodifiable, so callers cannot change the shared defaults.
     */
    static final Map<String, String> DEFAULTS = defaults();

    private Emojis() {
    }

    /** The built-in table. */
    private static Map<String, String> defaults() {
        Map<String, String> map = new LinkedHashMap<>();
        String[][] pairs = {
                {"heart", "❤"}, {"star", "★"}, {"smile", "☺"}, {"sad", "☹"},
                {"check", "✔"}, {"x", "✘"}, {"sun", "☀"}, {"cloud", "☁"},
                {"umbrella", "☂"}, {"snow", "❄"}, {"music", "♪"}, {"skull", "☠"},
                {"arrow", "➜"}, {"flower", "✿"}, {"coffee", "☕"}, {"warn", "⚠"},
                {"peace", "☮"}, {"crown", "♔"},
        };
        for (String[] pair : pairs) map.put(pair[0], pair[1]);
        return Collections.unmodifiableMap(map);
    }

    /** Reads the configured table, or the defaults when there is none. Names are stored without the colons, lowercased. */
    static Map<String, String> read(ConfigurationSection section) {
        // An existing but empty section yields an empty table rather than the defaults, which
        // makes apply a no-op.
        if (section == null) return DEFAULTS;
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            String emoji = section.getString(key, "");
            // For example, the key ":Heart:" is stored as "heart", and a key with spaces or over
            // 32 characters fails the CODE check and is skipped.
            String code = key.toLowerCase(Locale.ROOT).replace(":", "");
            // A code that cannot be written in chat is dead config.
            if (emoji.isEmpty() || !CODE.matcher(":" + code + ":").matches()) continue;
            map.put(code, emoji);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * The message with known {@code :emoji:} names replaced. Unknown codes are left as typed.
     */
    static String apply(String input, Map<String, String> emojis) {
        // This is a quick exit: without a colon no code can match, so the regex never runs.
        if (input == null || emojis.isEmpty() || input.indexOf(':') < 0) return input;
        Matcher matcher = CODE.matcher(input);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            // CODE matches case-insensitively and names are stored lowercase, so ":HEART:" finds
            // "heart".
            String emoji = emojis.get(matcher.group(1).toLowerCase(Locale.ROOT));
            // quoteReplacement keeps a $ or backslash in an emoji or in the original text from
            // being read as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(emoji == null ? matcher.group() : emoji));
        }
        return matcher.appendTail(out).toString();
    }
}
