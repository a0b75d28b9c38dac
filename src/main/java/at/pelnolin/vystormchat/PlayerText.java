/*
 * Player-typed formatting. Each Style is unlocked by its own permission,
 * vystormchat.format.<style> (color, decoration, magic, gradient). A sender may use the
 * MiniMessage tags of the styles they hold (<red>, <#ff8800>, <bold>, <gradient:red:blue> …) and
 * the matching legacy & codes (&c, &#ff8800, &l …; &r resets); a colour code also ends the
 * decorations before it, as in the game. Every other tag or code, click and hover included, stays
 * literal text. With no style the text is not touched at all. plain is the text a reader sees,
 * which mentions and the word filter work on.
 */
package at.pelnolin.vystormchat;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Turns a chat line into styled text nodes, with only the markup the sender may use. */
final class PlayerText {

    /** What a sender may style, each behind {@code vystormchat.format.<name>}. */
    enum Style {
        /** Named and hex colours: {@code <red>}, {@code <#ff8800>}, {@code &c}, {@code &#ff8800}. */
        COLOR(StandardTags.color()),
        /** Bold, italic, underlined, strikethrough: {@code <b>}, {@code <i>}, {@code &l}, {@code &n} … */
        DECORATION(TagResolver.resolver(StandardTags.decorations(TextDecoration.BOLD),
                StandardTags.decorations(TextDecoration.ITALIC), StandardTags.decorations(TextDecoration.UNDERLINED),
                StandardTags.decorations(TextDecoration.STRIKETHROUGH))),
        /** Scrambled text: {@code <obf>}, {@code &k}. */
        MAGIC(StandardTags.decorations(TextDecoration.OBFUSCATED)),
        /** {@code <gradient:…>} and {@code <rainbow>}. */
        GRADIENT(TagResolver.resolver(StandardTags.gradient(), StandardTags.rainbow()));

        private final TagResolver tags;

        Style(TagResolver tags) {
            this.tags = tags;
        }

        /** The styles the permissions unlock. */
        static Set<Style> of(Predicate<String> hasPermission) {
            Set<Style> styles = EnumSet.noneOf(Style.class);
            for (Style style : values()) {
                String permission = "vystormchat.format." + style.name().toLowerCase(Locale.ROOT);
                if (hasPermission.test(permission)) styles.add(style);
            }
            return styles;
        }
    }

    /** Legacy codes in order 0-9, a-f, k-o, r and the tag each becomes. */
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow",
            "white", "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};

    /** One parser per style set, built on first use; the parsers are thread-safe. */
    private static final Map<Set<Style>, MiniMessage> PARSERS = new ConcurrentHashMap<>();

    private PlayerText() {
    }

    /** The visible text; the text itself when no style is allowed. */
    static String plain(String text, Set<Style> styles) {
        return styles.isEmpty() ? text : PlainTextComponentSerializer.plainText().serialize(parse(text, styles));
    }

    static Component parse(String text, Set<Style> styles) {
        if (styles.isEmpty()) return Component.text(text);
        MiniMessage parser = PARSERS.computeIfAbsent(Set.copyOf(styles), set -> {
            TagResolver.Builder tags = TagResolver.builder().resolver(StandardTags.reset());
            for (Style style : set) tags.resolver(style.tags);
            // Not strict: an unknown or unclosed tag is kept as written.
            return MiniMessage.builder().strict(false).tags(tags.build()).build();
        });
        try {
            return parser.deserialize(legacy(text, styles));
        } catch (RuntimeException unparsable) {
            return Component.text(text);
        }
    }

    /** Rewrites the allowed & codes as tags; the others stay as typed. */
    private static String legacy(String text, Set<Style> styles) {
        if (text.indexOf('&') < 0) return text;
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                int index = CODES.indexOf(code);
                if (code == '#' && styles.contains(Style.COLOR) && i + 8 <= text.length()
                        && text.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
                    out.append("<reset><#").append(text, i + 2, i + 8).append('>');
                    i += 7;
                    continue;
                }
                Style style = index < 0 ? null : index < 16 ? Style.COLOR : code == 'k' ? Style.MAGIC
                        : code == 'r' ? null : Style.DECORATION;
                if (index >= 0 && (style == null || styles.contains(style))) {
                    // A colour code first resets, so "&l&cX" gives a red X that is not bold.
                    out.append(index < 16 ? "<reset><" : "<").append(TAGS[index]).append('>');
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
