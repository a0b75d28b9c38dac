/*
 * Describes chat channels as immutable records built from the channels configuration section, and
 * decides which channel receives a typed line. parseAll validates each entry. It drops bad entries
 * or corrects bad values with a warning, and keeps quick prefixes and aliases unique across
 * channels in config order. route runs once per message: when quick prefixes are enabled it first
 * checks literal for a backslash escape, then quickPrefix for the longest matching prefix, and
 * otherwise falls back to the sender's focused channel. The permission, world, label and tag
 * helpers only read a parsed channel.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One chat room as declared under {@code channels:}. Reading and writing each take
 * their own permission node.
 *
 * @param id              the key under {@code channels:}
 * @param displayName     shown in help, panels and messages
 * @param tag             the prefix in the chat line, gradient or colour tags allowed
 * @param color           base colour of the channel
 * @param scope           how far a message reaches
 * @param format          full line template, e.g. {@code <channel>}, {@code <name>}, {@code <message>}
 * @param quickPrefix     first-character routing for one message (empty for none)
 * @param aliases         extra slash-command names opening this channel
 * @param readPermission  needed to see it ("" for everyone)
 * @param writePermission needed to speak ("" for everyone)
 * @param cooldownSeconds wait between messages (0 for none)
 * @param cost            price per message (0 for free)
 * @param leavable        whether {@code /leave} may drop this channel
 * @param autoJoin        whether a fresh profile joins it automatically
 * @param spy             whether staff read along silently
 * @param worlds          restrict to these worlds (empty for all)
 * @param radius          the {@link Scope#LOCAL} horizon in blocks
 * @param regionKinds     for {@link Scope#REGION}: reach only inside these region
 *                        kinds (empty for every free area)
 * @param clientTab       which client tab shows it: {@code global}, {@code party},
 *                        {@code trade}, {@code system} or {@code none}
 * @param forwardCommand  a console command run with the message appended ("" for none)
 * @param icon material name shown as the channel icon, e.g. OAK_SIGN
 * @param coreTrade whether the Core trade showcase goes into this channel
 */
record Channel(
        String id,
        String displayName,
        String tag,
        String color,
        Scope scope,
        String format,
        String quickPrefix,
        List<String> aliases,
        String readPermission,
        String writePermission,
        int cooldownSeconds,
        double cost,
        boolean leavable,
        boolean autoJoin,
        boolean spy,
        Set<String> worlds,
        int radius,
        Set<String> regionKinds,
        String clientTab,
        String forwardCommand,
        String icon,
        boolean coreTrade) {

    /**
     * How far a message reaches.
     */
    enum Scope {
        GLOBAL, WORLD, LOCAL, REGION, PARTY, CITY, FACTION, NETWORK;

        /**
         * Accepts any case and surrounding spaces, so " Local " gives LOCAL; null, or a name that
         * is no constant, gives null, which parseAll treats as a reason to skip the channel.
         */
        static Scope parse(String text) {
            if (text == null) return null;
            try {
                return valueOf(text.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                return null;
            }
        }

        /**
         * Party, city (town) and faction each reach one membership group.
         */
        boolean group() {
            // Only these three need a membership group; GLOBAL, WORLD, LOCAL, REGION and NETWORK
            // return false.
            return this == PARTY || this == CITY || this == FACTION;
        }
    }

    /**
     * Limits both channel ids and aliases to 1 to 32 lowercase letters, digits, underscores or
     * hyphens, so "trade" passes while "Trade Chat" or a 33-character name fails.
     */
    static final String ID_PATTERN = "[a-z0-9_-]{1,32}";

    Channel {
        // Copies the three collections into unmodifiable ones, so the record cannot be changed
        // through the lists parseAll built; List.copyOf and Set.copyOf throw a
        // NullPointerException on a null collection or a null element.
        aliases = List.copyOf(aliases);
        worlds = Set.copyOf(worlds);
        regionKinds = Set.copyOf(regionKinds);
    }

    /** A copy without the forward command. */
    Channel withoutForward() {
        // Keeps every other component, including the already immutable collections, and replaces
        // only forwardCommand with the empty string, which means no forwarding.
        return new Channel(id, displayName, tag, color, scope, format, quickPrefix, aliases,
                readPermission, writePermission, cooldownSeconds, cost, leavable, autoJoin, spy,
                worlds, radius, regionKinds, clientTab, "", icon, coreTrade);
    }

    /**
     * The channel label: a built-in channel still using its default name shows it
     * in the viewer's language.
     */
    String label(Lang lang, String language) {
        // Translates only the eight built-in ids, and only while the display name still equals the
        // default parseAll derives, the id with its first letter upper-cased; for id "trade" the
        // name "Trade" looks up "channel-label-trade", while "Market" is returned unchanged.
        if (Set.of("global", "local", "world", "trade", "staff", "party", "city", "faction")
                .contains(id)
                && displayName.equals(Character.toUpperCase(id.charAt(0)) + id.substring(1))) {
            String translated = lang.plain(language, "channel-label-" + id);
            // A missing or blank translation falls back to the configured name.
            return translated != null && !translated.isBlank() ? translated : displayName;
        }
        return displayName;
    }

    /**
     * The tag with a {@code <channel_name>} slot in place of the built-in word, for
     * built-in channels that still use their default tag; any other tag as is.
     */
    String localizedTag() {
        // Matches only the exact default tag strings and only for the matching id; an edited tag,
        // or a default tag reused by another id, comes back unchanged.
        return switch (tag) {
            case "<gold>[Trade]</gold>" -> id.equals("trade") ? "<gold>[<channel_name>]</gold>" : tag;
            case "<red>[Staff]</red>" -> id.equals("staff") ? "<red>[<channel_name>]</red>" : tag;
            case "<light_purple>[Party]</light_purple>" -> id.equals("party") ? "<light_purple>[<channel_name>]</light_purple>" : tag;
            default -> tag;
        };
    }

    boolean readable(Predicate<String> permission) {
        // An empty node means open to all and skips the predicate entirely; otherwise the caller's
        // predicate decides.
        return readPermission.isEmpty() || permission.test(readPermission);
    }

    boolean writable(Predicate<String> permission) {
        return writePermission.isEmpty() || permission.test(writePermission);
    }

    boolean inWorld(String world) {
        // An empty world set allows every world, even a null name; with a restriction a null world
        // is refused, and the name is lower-cased to match the lower-cased entries parseAll
        // stores, so "Nether" matches "nether".
        return worlds.isEmpty() || world != null && worlds.contains(world.toLowerCase(Locale.ROOT));
    }

    /**
     * Build the channel list from the {@code channels:} section; broken entries are
     * logged and dropped instead of failing the whole config.
     */
    static Map<String, Channel> parseAll(ConfigurationSection section, Logger log) {
        // A LinkedHashMap keeps config order, which route and quickPrefix later iterate; a null
        // section yields an empty map rather than an error.
        Map<String, Channel> channels = new LinkedHashMap<>();
        if (section == null) return channels;
        // These two sets span all channels, so the first channel in config order to claim a quick
        // prefix or an alias keeps it.
        Set<String> prefixes = new HashSet<>();
        Set<String> aliasSeen = new HashSet<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            // Keys are lower-cased before validation, so "Trade" becomes id "trade"; two keys
            // differing only in case land on the same id, and the later entry replaces the earlier
            // one in the map.
            String id = key.toLowerCase(Locale.ROOT);
            if (s == null || !id.matches(ID_PATTERN)) {
                warn(log, "Channel '" + key + "' skipped: the name may only use a-z, 0-9, _ and -");
                continue;
            }
            // A missing scope defaults to global; a present but unknown value skips the whole
            // channel.
            Scope scope = Scope.parse(s.getString("scope", "global"));
            if (scope == null) {
                warn(log, "Channel '" + key + "' skipped: unknown scope '" + s.getString("scope") + "'");
                continue;
            }
            // Only leading whitespace is removed, so a prefix configured with a trailing space
            // keeps it; literal ignores that trailing space when matching escapes.
            String quick = s.getString("quick-prefix", "").stripLeading();
            if (!quick.isEmpty() && !prefixes.add(quick)) {
                warn(log, "Channel '" + key + "': quick prefix '" + quick + "' is used twice, ignored here");
                quick = "";
            }
            List<String> aliases = new ArrayList<>();
            for (String alias : s.getStringList("aliases")) {
                // Aliases are trimmed, lower-cased and lose one leading slash, so "/Trade" becomes
                // "trade"; an alias failing ID_PATTERN or already taken by an earlier channel is
                // logged and dropped.
                String clean = alias.trim().toLowerCase(Locale.ROOT).replaceFirst("^/", "");
                if (clean.matches(ID_PATTERN) && aliasSeen.add(clean)) {
                    aliases.add(clean);
                } else {
                    warn(log, "Channel '" + key + "': alias '" + alias + "' ignored (invalid or used twice)");
                }
            }
            Set<String> worlds = new HashSet<>();
            for (String world : s.getStringList("worlds")) {
                // World names and region kinds are stored lower-cased with blank entries skipped,
                // matching the lower-casing in inWorld.
                if (!world.isBlank()) worlds.add(world.trim().toLowerCase(Locale.ROOT));
            }
            Set<String> kinds = new HashSet<>();
            for (String kind : s.getStringList("region-kinds")) {
                if (!kind.isBlank()) kinds.add(kind.trim().toLowerCase(Locale.ROOT));
            }
            // Party-scoped channels default to the party tab and all others to global; any value
            // outside the five known tabs becomes none.
            String tab = s.getString("client-tab", scope == Scope.PARTY ? "party" : "global")
                    .trim().toLowerCase(Locale.ROOT);
            if (!Set.of("global", "party", "trade", "system", "none").contains(tab)) tab = "none";
            // Negative cooldowns and costs clamp to zero and radius to at least one block, so a
            // radius of 0 becomes 1; the forward command loses one leading slash, so "/say" is
            // stored as "say".
            channels.put(id, new Channel(
                    id,
                    s.getString("display-name", Character.toUpperCase(id.charAt(0)) + id.substring(1)),
                    s.getString("tag", "<gray>[" + id + "]</gray>"),
                    s.getString("color", "white"),
                    scope,
                    s.getString("format",
                            "<channel> <name> <dark_gray>»</dark_gray> <message>"),
                    quick,
                    aliases,
                    s.getString("read-permission", "").trim(),
                    s.getString("write-permission", "").trim(),
                    Math.max(0, s.getInt("cooldown", 0)),
                    Math.max(0.0, s.getDouble("cost", 0.0)),
                    s.getBoolean("leavable", true),
                    s.getBoolean("auto-join", true),
                    s.getBoolean("spy", false),
                    worlds,
                    Math.max(1, s.getInt("radius", 100)),
                    kinds,
                    tab,
                    s.getString("forward-command", "").trim().replaceFirst("^/", ""),
                    s.getString("icon", "OAK_SIGN"),
                    s.getBoolean("core-trade", false)));
        }
        return channels;
    }

    private static void warn(Logger log, String text) {
        // A null logger silences warnings instead of failing, so parseAll can run without one.
        if (log != null) log.warning(text);
    }

    /**
     * One message with its channel override already stripped.
     *
     * @param channel the channel that receives it
     * @param text    the message without the prefix
     */
    record Prefixed(Channel channel, String text) {}

    /**
     * How one incoming line is routed: an escaped prefix goes to the focused channel
     * as literal text, a quick prefix to its channel, anything else to the focused
     * channel.
     *
     * @param settings the current settings
     * @param raw      the text as typed
     * @param focus    supplies the sender's focused channel
     */
    static Prefixed route(
            Settings settings,
            String raw,
            Supplier<Channel> focus) {
        // With the feature off, every line goes unchanged to the focused channel, escapes
        // included, so a leading backslash stays in the text.
        if (!settings.enabled(Settings.Feature.QUICK_PREFIXES)) {
            return new Prefixed(focus.get(), raw);
        }
        // The escape check must come before the prefix match: with prefix "!", "\!hi" goes to the
        // focused channel as "!hi" instead of being routed by the "!".
        String literal = literal(settings.channels.values(), raw);
        if (!raw.equals(literal)) return new Prefixed(focus.get(), literal);
        Prefixed hit = quickPrefix(settings.channels.values(), raw);
        // focus is only called on the fallback paths, so a line routed by a quick prefix never
        // asks for the focused channel.
        return hit != null ? hit : new Prefixed(focus.get(), raw);
    }

    /**
     * The channel whose quick prefix starts the text, the longest prefix winning,
     * with the rest of the text; {@code null} when none matches or nothing is left.
     */
    static Prefixed quickPrefix(Iterable<Channel> channels, String text) {
        // Keeps the channel with the longest matching prefix whatever the config order: with
        // prefixes "!" and "!!", "!!hello" goes to the "!!" channel with text "hello"; on equal
        // length the first channel seen stays.
        Channel best = null;
        for (Channel channel : channels) {
            var prefix = channel.quickPrefix();
            if (!prefix.isEmpty() && text.startsWith(prefix)
                    && (best == null || prefix.length() > best.quickPrefix().length())) {
                best = channel;
            }
        }
        if (best == null) return null;
        // The remainder is stripped on both sides, so "! hi " yields "hi"; with prefix "!", "!!!"
        // leaves "!!", which holds nothing but the prefix, so null is returned and route sends the
        // raw line to the focused channel.
        String rest = text.substring(best.quickPrefix().length()).strip();
        // A line made only of the repeated prefix routes nothing.
        if (rest.isEmpty()
                || rest.startsWith(best.quickPrefix())
                        && rest.replace(best.quickPrefix(), "").isBlank()) return null;
        return new Prefixed(best, rest);
    }

    /**
     * Strips a leading backslash that escapes a configured prefix.
     *
     * @param channels all configured channels
     * @param raw plain player text
     * @return the text without the backslash when it escapes a configured prefix,
     *         otherwise {@code raw} unchanged
     */
    static String literal(
            Iterable<Channel> channels,
            String raw) {
        // Only a leading backslash counts; the rest is compared against each prefix with trailing
        // whitespace removed, so "\!x" escapes a configured "! ".
        if (!raw.startsWith("\\")) return raw;
        String rest = raw.substring(1);
        for (Channel channel : channels) {
            if (!channel.quickPrefix().isEmpty()
                    && rest.startsWith(channel.quickPrefix().stripTrailing())) {
                return rest;
            }
        }
        // A backslash before text that starts no prefix is kept, so "\o/" reaches chat as typed.
        return raw;
    }
}
