/*
 * Renders tab names, section headers, TPS and ping as Adventure components. Configured formats go
 * through Formats.render with placeholder resolvers. Names, groups, worlds and server labels are
 * inserted as unparsed text, while only prefixes and suffixes are parsed, through safe. safe picks
 * one parser from the characters the input contains and falls back to plain text, so a bad prefix
 * or suffix shows as written without failing the whole row.
 */
package at.pelnolin.vystormchat;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns the tab's placeholder formats into components, safely.
 *
 * <p>Player-supplied values are inserted as unparsed text; prefixes and suffixes may carry styling
 * only: legacy codes go through their own serializers, and MiniMessage input is limited to colors,
 * decorations, gradients, rainbow and reset.
 */
final class TabText {

    /**
     * strict(false) lets unclosed tags through without an error, and only the listed style tags
     * are resolved, so click, hover and other tags are not applied to player-supplied text.
     */
    private static final MiniMessage STYLE_ONLY = MiniMessage.builder()
            .strict(false)
            .tags(TagResolver.resolver(
                    StandardTags.color(),
                    StandardTags.decorations(TextDecoration.BOLD),
                    StandardTags.decorations(TextDecoration.ITALIC),
                    StandardTags.decorations(TextDecoration.UNDERLINED),
                    StandardTags.decorations(TextDecoration.STRIKETHROUGH),
                    StandardTags.gradient(),
                    StandardTags.rainbow(),
                    StandardTags.reset()))
            .build();

    /**
     * Both serializers read hex colors as well as the classic codes, one keyed on the section sign
     * and one on the ampersand.
     */
    private static final LegacyComponentSerializer SECTION =
            LegacyComponentSerializer.builder().character('§').hexColors().build();
    private static final LegacyComponentSerializer AMPERSAND =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    private TabText() {
    }

    /** Any input, any serializer, never an exception. */
    static Component safe(String input) {
        if (input == null || input.isEmpty()) {
            return Component.empty();
        }
        // The checks run in order and the first match wins, so a section sign anywhere means
        // legacy section codes even if the text also holds angle brackets.
        if (input.indexOf('§') >= 0) {
            return SECTION.deserialize(input);
        }
        // An ampersand only counts as legacy markup when followed by a code or '#'.
        if (input.indexOf('&') >= 0 && input.matches("(?s).*&[0-9a-fk-orA-FK-OR#].*")) {
            return AMPERSAND.deserialize(input);
        }
        if (input.indexOf('<') >= 0) {
            try {
                return STYLE_ONLY.deserialize(input);
            } catch (RuntimeException notMini) {
                // Not markup after all: shown as plain text below.
            }
        }
        // Also reached for input with no markup characters at all.
        return Component.text(input);
    }

    static TagResolver playerTags(TabEntry entry, TabConfig config, String serverLabel) {
        // The group name is lower-cased before the lookup, so a group "Admin" looks up "admin".
        TextColor groupColor =
                Formats.color(config.groupColors().get(entry.group().toLowerCase(Locale.ROOT)));
        // With no color, group_color becomes a styling tag with no styles, so formats that use it
        // still render, just uncolored.
        return TagResolver.resolver(
                Placeholder.unparsed("player", entry.name()),
                Placeholder.component("prefix", safe(entry.prefix())),
                Placeholder.component("suffix", safe(entry.suffix())),
                Placeholder.unparsed("group", entry.group()),
                groupColor == null
                        ? Placeholder.styling("group_color")
                        : Placeholder.styling("group_color", groupColor),
                Placeholder.unparsed("world", entry.world()),
                Placeholder.unparsed("server", serverLabel),
                Placeholder.unparsed("ping", Integer.toString(entry.ping())));
    }

    static Component name(String format, TabEntry entry, TabConfig config, String serverLabel) {
        return Formats.render(format, null, playerTags(entry, config, serverLabel));
    }

    static Component section(TabLayout.Row row, TabConfig config, String serverLabel) {
        // Server rows use sectionServer and every other kind uses sectionWorld.
        String format = row.kind() == TabLayout.Kind.SERVER
                ? config.sectionServer() : config.sectionWorld();
        return Formats.render(format, null,
                Placeholder.unparsed("server", serverLabel),
                Placeholder.unparsed("world", row.world()),
                Placeholder.unparsed("count", Integer.toString(row.count())));
    }

    /** TPS clamped to 0..20 with one decimal, colored by health; "-" when unknown. */
    static Component tps(double value) {
        if (Double.isNaN(value)) {
            return Component.text("-", NamedTextColor.GRAY);
        }
        // For example, 23.4 shows "20.0" in green, 18.2 shows yellow, 12 red, and a negative value
        // "0.0" red; Locale.ROOT keeps the decimal point a dot.
        double clamped = Math.min(20.0, Math.max(0.0, value));
        NamedTextColor color = clamped >= 19.0 ? NamedTextColor.GREEN
                : clamped >= 15.0 ? NamedTextColor.YELLOW : NamedTextColor.RED;
        return Component.text(String.format(Locale.ROOT, "%.1f", clamped), color);
    }

    static Component ping(int ping) {
        // Below 100 is green, 100 to 249 yellow, 250 and above red, so 99 is green and 100 yellow.
        NamedTextColor color = ping < 100 ? NamedTextColor.GREEN
                : ping < 250 ? NamedTextColor.YELLOW : NamedTextColor.RED;
        return Component.text(Integer.toString(ping), color);
    }
}
