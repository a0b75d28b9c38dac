/*
 * Chooses a name format by permission and turns configured and external text into Adventure
 * components. parse reads name formats in config order and nameFormat returns the first one whose
 * permission the player holds. render first replaces PlaceholderAPI tokens with numbered
 * placeholder tags, then parses the format as MiniMessage, so a placeholder value can carry markup
 * only when the trusted predicate allows it. loose and placeholderValue handle outside text that
 * may use § codes, & codes or MiniMessage. playerTags supplies the per-player tags that every
 * format shares.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Name formats and format rendering.
 *
 * <p>{@code name-formats} replaces the whole name: one entry per permission, the first match wins, so put {@code default}
 * last.
 *
 * <p>Formats are MiniMessage; PlaceholderAPI values and player tags come in as placeholders.
 */
final class Formats {

    /** A name format: its key, the permission that selects it, and the MiniMessage itself. */
    record NameFormat(String id, String permission, String format) {
    }

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /** PlaceholderAPI: {@code %name%} and {@code %name_parameter%}. */
    private static final Pattern PAPI = Pattern.compile("%([A-Za-z0-9_]+(?:_[^%\\s]+)?)%");

    /**
     * These serializers read legacy codes with & or § plus hex colours. They are used either to
     * parse outside text or, together with PLAIN, to strip its formatting.
     */
    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.builder().character('&').hexColors().build();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.builder().character('§').hexColors().build();

    private final List<NameFormat> nameFormats;

    Formats(List<NameFormat> nameFormats) {
        // The list is kept as an unmodifiable copy, so the order used for matching cannot change
        // after construction.
        this.nameFormats = List.copyOf(nameFormats);
    }

    static Formats parse(ConfigurationSection section) {
        List<NameFormat> formats = new ArrayList<>();
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection format = section.getConfigurationSection(id);
                if (format == null) continue;
                // An empty permission matches every player. An entry without a format falls back
                // to "<player>".
                formats.add(new NameFormat(id,
                        format.getString("permission", "").trim(),
                        format.getString("format", "<player>")));
            }
        }
        // Without any configured format, fall back to a default one.
        if (formats.isEmpty()) formats.add(new NameFormat("default", "", "<prefix><player><suffix>"));
        return new Formats(formats);
    }

    /** The first format whose permission the speaker holds, or the last one. */
    NameFormat nameFormat(Predicate<String> hasPermission) {
        for (NameFormat format : nameFormats) {
            // A format with no permission is taken at once. This is why a catch-all should come
            // last, or it shadows every format after it.
            if (!format.permission().isEmpty() && !hasPermission.test(format.permission())) continue;
            return format;
        }
        // Reached only when every entry needs a permission the player lacks. It returns the last
        // entry regardless of its permission.
        return nameFormats.getLast();
    }

    /** All name formats, in match order. */
    List<NameFormat> nameFormats() {
        return nameFormats;
    }

    /**
     * Parses text from the outside world (board prefixes, other plugins' output): legacy section signs, else ampersands, else
     * MiniMessage, without ever letting an unknown tag throw the text away.
     */
    static Component loose(String text) {
        if (text == null || text.isEmpty()) return Component.empty();
        if (text.indexOf('§') >= 0) return SECTION.deserialize(text);
        // An & counts as legacy only when a code character follows, so "Tom & Jerry" stays plain
        // while "&aHi" becomes green.
        if (text.indexOf('&') >= 0 && text.matches("(?s).*&[0-9a-fk-orA-FK-OR#].*")) return AMPERSAND.deserialize(text);
        // MiniMessage is tried only when a < appears. Plain text skips the parser entirely.
        if (text.indexOf('<') >= 0) {
            try {
                return MINI.deserialize(text);
            } catch (RuntimeException e) {
                // Text that is not valid MiniMessage stays plain.
                return Component.text(text);
            }
        }
        return Component.text(text);
    }

    /** The colour a channel wears: a {@code #hex} or a named colour. {@code null} means "leave the message alone". */
    static TextColor color(String color) {
        if (color == null || color.isBlank()) return null;
        String value = color.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("#")) return TextColor.fromHexString(value);
        // A name is matched in lowercase against Adventure's named colours, for example "gold".
        return NamedTextColor.NAMES.value(value);
    }

    /**
     * Resolves a format. PlaceholderAPI runs first and its values go in as placeholder tags, so PAPI output is never parsed
     * as part of the format's MiniMessage.
     */
    static Component render(String format, Function<String, String> papi, TagResolver... resolvers) {
        return render(format, papi, raw -> false, resolvers);
    }

    /**
     * As {@link #render(String, Function, TagResolver...)}, but {@code trusted} decides which resolved placeholders may carry
     * MiniMessage tags (see {@code Settings#trustedPlaceholder}). Everything else resolves to plain text.
     */
    static Component render(String format, Function<String, String> papi, Predicate<String> trusted,
                            TagResolver... resolvers) {
        String template = format;
        List<TagResolver> all = new ArrayList<>(List.of(resolvers));
        // For example, "<name> %vault_rank%" becomes "<name> <papi_0>", with papi_0 bound to the
        // resolved value. The counter gives each token its own tag, even when the same token
        // appears twice.
        if (papi != null && template.indexOf('%') >= 0) {
            Matcher matcher = PAPI.matcher(template);
            StringBuilder out = new StringBuilder();
            int count = 0;
            while (matcher.find()) {
                String value;
                try {
                    value = papi.apply(matcher.group());
                } catch (RuntimeException | LinkageError e) {
                    // A failing placeholder hook leaves the raw %token% in the line instead of
                    // dropping the message.
                    value = matcher.group();
                }
                String tag = "papi_" + count++;
                // Each value goes in as a component; an untrusted one as plain text, so markup it carries is never applied.
                all.add(Placeholder.component(tag, placeholderValue(value, trusted.test(matcher.group()))));
                matcher.appendReplacement(out, Matcher.quoteReplacement("<" + tag + ">"));
            }
            template = matcher.appendTail(out).toString();
        }
        try {
            // The papi_N resolvers are passed alongside the caller's, so format markup is parsed
            // while placeholder values are inserted as finished components.
            return MINI.deserialize(template, TagResolver.resolver(all));
        } catch (RuntimeException broken) {
            // A broken format degrades to plain text rather than losing the message.
            return Component.text(template);
        }
    }

    /**
     * Turns a PlaceholderAPI return value into a component. A trusted placeholder may carry formatting. Any other value is
     * plain text with its legacy colour codes stripped, so it cannot open a {@code <click>} a plain message could not.
     */
    static Component placeholderValue(String value, boolean trusted) {
        // A trusted value goes through loose, so its §, & or MiniMessage formatting takes effect.
        if (trusted) return loose(value);
        if (value == null || value.isEmpty()) return Component.empty();
        String safe = value;
        // The § codes are parsed and then flattened to plain text, which removes them. For
        // example, "§cAdmin" becomes "Admin".
        if (safe.indexOf('§') >= 0) safe = PLAIN.serialize(SECTION.deserialize(safe));
        // The & step runs after the § step, so a value mixing both kinds of code ends up with
        // neither.
        if (safe.indexOf('&') >= 0 && safe.matches("(?s).*&[0-9a-fk-orA-FK-OR#].*")) safe = PLAIN.serialize(AMPERSAND.deserialize(safe));
        // The value is wrapped as literal text, so any <tags> it holds show as written and are
        // never parsed.
        return Component.text(safe);
    }

    /** The tags every format can use, derived from the cached player snapshot. */
    static TagResolver playerTags(PlayerState state) {
        // Name and group are inserted unparsed. Prefix and suffix go through loose because they
        // often use legacy colour codes. A missing world becomes an empty string.
        return TagResolver.resolver(
                Placeholder.unparsed("player", state.name()),
                Placeholder.component("display_name", state.displayName()),
                Placeholder.component("prefix", loose(state.prefix())),
                Placeholder.component("suffix", loose(state.suffix())),
                Placeholder.unparsed("group", state.group()),
                Placeholder.unparsed("world", state.worldName() == null ? "" : state.worldName()));
    }
}
