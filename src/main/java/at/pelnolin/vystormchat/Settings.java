/*
 * Reads config.yml once into final fields. The constructor first collects every Feature whose own
 * flag is false into off. It then parses the channels, adds fallback channels, resolves the
 * default channel, and validates or clamps every other value, logging a warning only where it
 * substitutes a default. Afterwards enabled() applies CHAT as a master switch over off, while
 * active() and missing() walk each feature's needs chain. dropMissingForwards is the one method
 * that changes state after construction, rewriting channels in place, so lookups before and after
 * it can see different forward commands.
 */
package at.pelnolin.vystormchat;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Snapshot of {@code config.yml} in one place, checked once when built. Rules for the
 * subsystems are compiled here instead of when a message is sent - and a broken value
 * ends up in the log once, not with every message.
 */
final class Settings {

    /** Everything that can be switched off. CHAT as the master switch for everything else. */
    enum Feature {
        /**
         * Master switch: while this is off, enabled() reports every other feature as off, whatever
         * its own flag says.
         */
        CHAT("chat.enabled"),
        QUICK_PREFIXES("quick-prefixes.enabled"),
        PAID_CHANNELS("paid-channels.enabled"),
        FREE_FALLBACK("paid-channels.free-without-economy"),
        CHANNEL_CHOICE("channel-choice.enabled"),
        NOBODY_HEARD("notify-nobody-heard"),
        FAMILY_LINKS("family-links.enabled"),
        CLIENT_TABS("client-tabs"),
        NAME_FORMATS("name-formats.enabled"),
        PLACEHOLDERAPI("placeholderapi"),
        HOVER_CARDS("hover-cards.enabled"),
        TIMESTAMPS("timestamps.enabled"),
        SHOWCASE("showcase.enabled"),
        EMOJIS("emojis.enabled"),
        LINKS("links.enabled"),
        MENTIONS("mentions.enabled"),
        // Plain names highlight even without [@] - off by default.
        PLAIN_NAMES("mentions.plain-names", false),
        MENTION_ACTION_BAR("mentions.action-bar"),
        PLAYER_FORMATTING("player-formatting.enabled"),
        KEYWORDS("keyword-alerts.enabled"),
        PRIVATE_MESSAGES("private-messages.enabled"),
        IGNORE("ignore.enabled"),
        SOCIAL_SPY("social-spy.enabled"),
        SPAM("moderation.spam.enabled"),
        FILTER("moderation.filter.enabled"),
        NOTIFY_STAFF("moderation.notify-staff"),
        MUTES("mutes.enabled"),
        CLEAR_CHAT("clear-chat.enabled"),
        SLOW_MODE("slow-mode.enabled"),
        REPORTS("reports.enabled"),
        LOG("log.enabled"),
        // The private-message log is optional - off by default.
        PM_LOG("log.private-messages", false, LOG),
        CONSOLE_LOG("console-log"),
        ANNOUNCEMENTS("announcements.enabled"),
        BUBBLES("bubbles.enabled"),
        CHAT_MENU("chat-menu.enabled"),
        RELAY("relay.enabled"),
        RANKINGS("rankings.enabled"),
        TUTORIAL("tutorial.enabled"),
        CHAT_HUD("chat-hud.enabled", false),
        CHAT_HISTORY("chat-history.enabled", false),
        CHAT_TABS("chat-tabs.enabled", false),
        NETWORK_CHAT("network-chat.enabled", false),
        TABLIST("tablist.enabled", false),
        /**
         * The tablist parts default to on but need TABLIST, which defaults to off, so active()
         * stays false for them until tablist.enabled is set.
         */
        TABLIST_HEADER("tablist.header.enabled", true, TABLIST),
        TABLIST_NAMES("tablist.names.enabled", true, TABLIST),
        TABLIST_NETWORK("tablist.network.enabled", false, TABLIST),
        TABLIST_SECTIONS("tablist.sections.enabled", true, TABLIST),
        // The connection stays off until it is switched on explicitly.
        DISCORD("discord.enabled", false),
        DISCORD_USER_MENTIONS("discord.user-mentions.enabled", false, DISCORD),
        DISCORD_JOIN("discord.events.join.enabled", false, DISCORD),
        DISCORD_LEAVE("discord.events.leave.enabled", false, DISCORD),
        DISCORD_FIRST_JOIN("discord.events.first-join.enabled", false, DISCORD),
        DISCORD_DEATH("discord.events.death.enabled", false, DISCORD),
        DISCORD_ADVANCEMENT("discord.events.advancement.enabled", false, DISCORD),
        DISCORD_SERVER_START("discord.events.server-start.enabled", false, DISCORD),
        DISCORD_SERVER_STOP("discord.events.server-stop.enabled", false, DISCORD),
        DISCORD_BOT("discord.bot.enabled", false, DISCORD),
        /**
         * Needs DISCORD_BOT, which itself needs DISCORD, so missing() reports DISCORD first when
         * both are off.
         */
        DISCORD_PLAYER_COUNT("discord.bot.player-count.enabled", false, DISCORD_BOT),
        DISCORD_INVITE("discord.invite.enabled", false, DISCORD),
        // Off by default - and only with REPORTS.
        DISCORD_REPORTS("discord.reports.enabled", false, DISCORD, REPORTS);

        /**
         * Path read with getBoolean, and defaultOn is the value used when the key is absent from
         * the file.
         */
        final String path;
        final boolean defaultOn;
        /** Other switches it rests on. */
        final List<Feature> needs;

        /**
         * Features built with only a path default to on and need nothing else.
         */
        Feature(String path) {
            this(path, true);
        }

        Feature(String path, boolean defaultOn, Feature... needs) {
            this.path = path;
            this.defaultOn = defaultOn;
            // List.of turns the varargs into an immutable list; an empty needs list makes
            // missing() return null at once.
            this.needs = List.of(needs);
        }

        /** Language key for the short description. */
        String description() {
            // Key derived from the constant name, e.g. TABLIST_HEADER gives
            // switches.tablist-header; Locale.ROOT keeps the lower-casing independent of the
            // server locale.
            return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        /** Language key for the display label. */
        String label() {
            // Same derivation under another prefix, e.g. MENTION_ACTION_BAR gives
            // switch-names.mention-action-bar.
            return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        /** A change only takes effect once the plugin is set up again. */
        boolean needsRestart() {
            // Only TUTORIAL reports that it needs a restart; every other switch is treated as
            // taking effect without one.
            return this == TUTORIAL;
        }
    }

    /**
     * Chosen by action(): only the text block, in any case, selects BLOCK; anything else,
     * including a missing value, falls back to CENSOR.
     */
    enum FilterAction { CENSOR, BLOCK }

    /**
     * Holds only the raw flags that are false. The CHAT master switch is not folded in here, which
     * is why checks go through enabled() rather than this set.
     */
    final Set<Feature> off;

    // Channels and formats
    final Map<String, Channel> channels;
    /**
     * Always a key of channels, because the constructor replaces an unknown configured id with the
     * first existing key.
     */
    final String defaultChannel;
    final Formats formats;
    /** Lines from {@code hover-card} (lower-case). */
    final List<String> hoverCard;
    final String timestampFormat;

    final boolean notifyNobodyHeard;
    final boolean consoleLog;
    final boolean placeholderApi;
    /** Allow-list of placeholder keys (lower-case). */
    final Set<String> trustedPlaceholders;
    /** Channel ids that also get the relay (lower-case); "*" = all. */
    final Set<String> relayChannels;
    final boolean clientTabs;
    final int maxLength;

    // Mentions and showcase
    final boolean mentionsEnabled;
    final boolean mentionsPlainNames;
    final boolean mentionActionBar;
    final String mentionHighlight, mentionHighlightSelf;
    final String mentionSound;
    final float mentionVolume, mentionPitch;
    final long mentionCooldownMillis;
    final boolean showcaseEnabled;
    final boolean emojisEnabled;
    final Map<String, String> emojis;
    final Set<String> itemTokens, inventoryTokens, positionTokens;

    // Links
    final String linkFormat;
    final FilterAction linkAction;
    final Set<String> allowedDomains;
    final String linkReplacement;

    // Spam filter
    final SpamGuard.Settings spam;

    // Word filter
    final WordFilter filter;
    final FilterAction filterAction;
    final boolean notifyStaffOnBlock;
    final Set<String> mutedCommands;

    // Moderation
    final int clearLines;
    final boolean reportsEnabled;

    // Private messages
    final boolean privateMessagesEnabled;
    final boolean ignoreEnabled;
    final boolean mutesEnabled;

    final String pmTo, pmFrom, pmSpy;
    final String pmSound;
    final float pmVolume, pmPitch;

    // Log
    final boolean logEnabled;
    final double logMaxMegabytes;
    final int logKeepDays;

    /** Whether any channel has region scope. */
    final boolean regionLookup;

    // Keyword alerts
    final boolean keywordsEnabled;
    final int keywordLimit;
    final long keywordCooldownMillis;

    // Discord-Bridge
    final DiscordConfig discord;

    Settings(
        FileConfiguration config,
        Logger log
    ) {
        // Each flag falls back to its feature's defaultOn when the key is missing, so e.g. DISCORD
        // lands in this set for a file without a discord section.
        Set<Feature> switchedOff = EnumSet.noneOf(Feature.class);
        for (Feature feature : Feature.values()) {
            if (!config.getBoolean(feature.path, feature.defaultOn)) switchedOff.add(feature);
        }
        off = Collections.unmodifiableSet(switchedOff);

        // Parsed before everything that depends on it: the default channel, the network fallback
        // and regionLookup all read this map.
        channels = Channel.parseAll(config.getConfigurationSection("channels"), log);
        // Guarantees at least one channel, so iterator().next() below cannot fail on an empty map
        // when default-channel is unknown.
        if (channels.isEmpty()) {
            log.warning("No valid channel in config.yml; using a plain global channel");
            channels.put("global", new Channel("global", "Global", "<gray>[G]</gray>", "white", Channel.Scope.GLOBAL, "<channel> <name> <dark_gray>\u00bb</dark_gray> <message>", "", List.of(), "", "", 0, 0.0, true, true, false, Set.of(), 100, Set.of(), "global", "", "OAK_SIGN", false));
        }
        // Fallback network channel when network chat is on and none is configured.
        if (!off.contains(Feature.NETWORK_CHAT) && channels.values().stream().noneMatch(c -> c.scope() == Channel.Scope.NETWORK) && !channels.containsKey("network")) {
            // Checks the raw flag in off rather than enabled(), so this fallback is added even
            // while CHAT is off. It is skipped when any channel already has NETWORK scope or
            // already uses the id network.
            channels.put("network", new Channel("network", "Network", "<dark_aqua>[<channel_name>]</dark_aqua>", "#d8f4ff", Channel.Scope.NETWORK, "<channel> <name><dark_gray>:</dark_gray> <message>", "", List.of(), "", "", 0, 0.0, true, true, false, Set.of(), 100, Set.of(), "global", "", "ENDER_EYE", false));
        }
        // Lower-cased to match the channel keys, e.g. Global is looked up as global.
        String wanted = config.getString("default-channel", "global").toLowerCase(Locale.ROOT);
        if (!channels.containsKey(wanted)) {
            // Takes whichever key the map iterator yields first; the warning names both the wanted
            // and the chosen id.
            String first = channels.keySet().iterator().next();
            log.warning("default-channel '" + wanted + "' does not exist; using '" + first + "'");
            wanted = first;
        }
        defaultChannel = wanted;
        formats = Formats.parse(config.getConfigurationSection("name-formats"));
        hoverCard = lower(config.getStringList("hover-card"));
        // A broken time pattern would otherwise only surface when a timestamp is formatted.
        String pattern = config.getString("timestamp-format", "HH:mm:ss");
        try {
            // The built formatter is discarded; only the pattern string is kept in
            // timestampFormat.
            DateTimeFormatter.ofPattern(pattern);
        } catch (IllegalArgumentException invalid) {
            log.warning("timestamp-format '" + pattern + "' is no valid time pattern; using HH:mm:ss");
            pattern = "HH:mm:ss";
        }
        timestampFormat = pattern;
        notifyNobodyHeard = enabled(Feature.NOBODY_HEARD);
        consoleLog = enabled(Feature.CONSOLE_LOG);
        placeholderApi = enabled(Feature.PLACEHOLDERAPI);
        trustedPlaceholders = new HashSet<>();
        // Stored through placeholderKey, so %Player_Name% and player_name in the config both
        // become player_name and match trustedPlaceholder() either way.
        for (String token : config.getStringList("placeholderapi-trusted")) trustedPlaceholders.add(placeholderKey(token));
        // Missing key = 'global'; deliberately emptied = nothing.
        relayChannels = new HashSet<>(config.isList("relay.only-channels")
            ? lower(config.getStringList("relay.only-channels")) : List.of("global"));
        clientTabs = enabled(Feature.CLIENT_TABS);
        // Math.clamp bounds the length to 16..256, e.g. 1000 becomes 256 and 5 becomes 16.
        maxLength = Math.clamp(config.getInt("max-message-length", 256), 16, 256);

        mentionsEnabled = enabled(Feature.MENTIONS);
        mentionsPlainNames = enabled(Feature.PLAIN_NAMES);
        mentionActionBar = enabled(Feature.MENTION_ACTION_BAR);
        mentionHighlight = config.getString("mentions.highlight", "<aqua><mention></aqua>");
        mentionHighlightSelf = config.getString("mentions.highlight-self", "<yellow><bold><mention></bold></yellow>");
        mentionSound = config.getString("mentions.sound", "entity.experience_orb.pickup");
        mentionVolume = (float) config.getDouble("mentions.volume", 0.8);
        mentionPitch = (float) config.getDouble("mentions.pitch", 1.4);
        // Negative seconds become 0, and multiplying by 1000L works in long, so a large value
        // cannot overflow int; e.g. 3 gives 3000 ms.
        mentionCooldownMillis = Math.max(0, config.getInt("mentions.cooldown-seconds", 3)) * 1000L;

        showcaseEnabled = enabled(Feature.SHOWCASE);
        emojisEnabled = enabled(Feature.EMOJIS);
        emojis = Emojis.read(config.getConfigurationSection("emojis.codes"));
        // getStringList yields an empty list for a missing key, and tokens() then uses these
        // defaults; the same happens for a list of only blank entries.
        itemTokens = tokens(config.getStringList("showcase.item"), List.of("[item]", "[i]"));
        inventoryTokens = tokens(config.getStringList("showcase.inventory"), List.of("[inv]", "[inventory]"));
        positionTokens = tokens(config.getStringList("showcase.position"), List.of("[pos]", "[loc]"));

        linkFormat = config.getString("links.format", "<aqua><underlined><link></underlined></aqua>");
        linkAction = action(config.getString("links.without-permission", "censor"));
        // Entries are trimmed and lower-cased, and blank ones are dropped.
        allowedDomains = new HashSet<>(lower(config.getStringList("links.allowed-domains")));
        linkReplacement = config.getString("links.replacement", "[link removed]");

        ConfigurationSection spamSection = config.getConfigurationSection("moderation.spam");
        // A missing moderation.spam section yields SpamGuard.Settings.OFF. Otherwise the section's
        // enabled key (the same key as Feature.SPAM) is read directly and combined with the CHAT
        // master switch. Counts and seconds are floored at 0, with seconds turned into
        // milliseconds. caps-min-letters is floored at 1 and caps-max-percent is clamped to
        // 1..100. Only caps-action block sets the boolean; any other value, lowercase by default,
        // leaves it false.
        spam = spamSection == null ? SpamGuard.Settings.OFF : new SpamGuard.Settings(
            spamSection.getBoolean("enabled", true) && enabled(Feature.CHAT),
            Math.max(0, spamSection.getInt("repeat-seconds", 30)) * 1000L,
            Math.max(0, spamSection.getInt("flood-messages", 4)),
            Math.max(0, spamSection.getInt("flood-seconds", 5)) * 1000L,
            Math.max(1, spamSection.getInt("caps-min-letters", 8)),
            Math.clamp(spamSection.getInt("caps-max-percent", 70), 1, 100),
            "block".equalsIgnoreCase(spamSection.getString("caps-action", "lowercase")),
            Math.max(0, spamSection.getInt("max-repeated-characters", 4))
        );

        // Word lists for the chosen languages; the own list always applies.
        boolean filterOn = enabled(Feature.FILTER);
        // The own word list is always the base; the language lists are appended to it.
        List<String> words = new ArrayList<>(config.getStringList("moderation.filter.words"));
        for (String code : config.getStringList("moderation.filter.languages")) {
            // Only codes made of lower-case letters and underscores are used, so a code containing
            // a dot or capital is skipped instead of addressing another config path; e.g. de reads
            // moderation.filter.lists.de.
            if (code.matches("[a-z_]+")) words.addAll(config.getStringList("moderation.filter.lists." + code));
        }
        // With FILTER off, WordFilter.NONE is used and the collected words and regex entries are
        // never compiled.
        filter = filterOn
            ? WordFilter.of(words,
                config.getStringList("moderation.filter.regex"),
                config.getString("moderation.filter.replacement", "*"),
                log)
            : WordFilter.NONE;
        filterAction = action(config.getString("moderation.filter.action", "censor"));
        notifyStaffOnBlock = enabled(Feature.NOTIFY_STAFF);
        mutedCommands = new HashSet<>();
        for (String command : config.getStringList("moderation.muted-commands")) {
            // Normalises entries such as /Tell to tell: lower-cased first, then one leading slash
            // removed, then trimmed.
            mutedCommands.add(command.toLowerCase(Locale.ROOT).replaceFirst("^/", "").trim());
        }
        // Bounded to 10..300 lines, e.g. 5 becomes 10 and 1000 becomes 300.
        clearLines = Math.clamp(config.getInt("moderation.clear-lines", 100), 10, 300);
        reportsEnabled = enabled(Feature.REPORTS);

        // Private messaging
        privateMessagesEnabled = enabled(Feature.PRIVATE_MESSAGES);
        ignoreEnabled = enabled(Feature.IGNORE);
        mutesEnabled = enabled(Feature.MUTES);

        pmTo = config.getString("private-messages.format-to",
            "<gray>[<white>me</white> <dark_gray>→</dark_gray> <name>]</gray> <white><message>");
        pmFrom = config.getString("private-messages.format-from",
            "<gray>[<name> <dark_gray>→</dark_gray> <white>me</white>]</gray> <white><message>");
        pmSpy = config.getString("private-messages.format-spy",
            "<dark_gray>[Spy] <gray><sender> → <receiver>:</gray> <message>");
        pmSound = config.getString("private-messages.sound", "block.note_block.pling");
        pmVolume = (float) config.getDouble("private-messages.volume", 0.6);
        pmPitch = (float) config.getDouble("private-messages.pitch", 1.6);

        keywordsEnabled = enabled(Feature.KEYWORDS);
        // Bounded to 1..20 keywords, e.g. 0 becomes 1.
        keywordLimit = Math.clamp(config.getInt("keyword-alerts.max-keywords", 10), 1, KeywordAlerts.MAX_KEYWORDS);
        // Bounded to 0..3600 seconds before conversion, so the default 10 gives 10000 ms and 7200
        // gives 3600000 ms.
        keywordCooldownMillis = Math.clamp(config.getInt("keyword-alerts.cooldown-seconds", 10), 0, 3600) * 1000L;

        logEnabled = enabled(Feature.LOG);
        // The fields therefore never hold a size below 0.1 MB or a negative day count.
        logMaxMegabytes = Math.max(0.1, config.getDouble("log.max-file-mb", 10));
        logKeepDays = Math.max(0, config.getInt("log.keep-days", 30));
        // Computed after the fallback channels are added; those have GLOBAL or NETWORK scope, so
        // only configured channels can set this.
        regionLookup = channels.values().stream().anyMatch(channel -> channel.scope() == Channel.Scope.REGION);

        // The whole discord section is handed over as it stands; a missing section arrives as
        // null.
        discord = new DiscordConfig(config.getConfigurationSection("discord"), log, DiscordConfig.allowLocalForTests);
    }

    /** Would it do anything: switched on AND everything it needs available. */
    boolean active(Feature feature) {
        // E.g. TABLIST_NAMES with its own flag on is enabled but not active while TABLIST is off,
        // because missing() returns TABLIST.
        return enabled(feature) && missing(feature) == null;
    }

    /** Which needed feature is switched off, or {@code null} when everything is on. */
    Feature missing(Feature feature) {
        // Depth-first: a need's own needs are checked before the need itself, so for
        // DISCORD_PLAYER_COUNT with DISCORD off the result is DISCORD, not DISCORD_BOT. Enum
        // constants can only reference earlier constants, so the recursion always ends.
        for (Feature need : feature.needs) {
            Feature deeper = missing(need);
            if (deeper != null) return deeper;
            if (!enabled(need)) return need;
        }
        return null;
    }

    /** Add missing keyword-alert keys; returns whether anything was added. */
    static boolean addKeywordDefaults(FileConfiguration config) {
        // Works on the raw configuration, independently of any Settings instance; the returned
        // flag tells the caller whether the file was changed.
        boolean changed = false;
        for (Map.Entry<String, Object> entry : Map.<String, Object>of(
            "enabled", true,
            "max-keywords", 10,
            "cooldown-seconds", 10).entrySet()) {
            String key = "keyword-alerts." + entry.getKey();
            // The true argument ignores defaults, so only keys actually present in the file count.
            // E.g. a file with only keyword-alerts.enabled gets max-keywords 10 and
            // cooldown-seconds 10 added.
            if (!config.contains(key, true)) {
                config.set(key, entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    private static FilterAction action(String configValue) {
        // A null value is treated as empty and whitespace is trimmed, so a value of Block with
        // surrounding spaces still selects BLOCK.
        return "block".equalsIgnoreCase(configValue == null ? "" : configValue.trim())
            ? FilterAction.BLOCK : FilterAction.CENSOR;
    }

    private static List<String> lower(List<String> values) {
        List<String> out = new ArrayList<>();
        for (String value : values) {
            // Null and blank entries are dropped, so a list of only blanks comes back empty.
            if (value != null && !value.isBlank()) out.add(value.trim().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    private static Set<String> tokens(List<String> configured, List<String> fallback) {
        List<String> list = lower(configured);
        // Set.copyOf gives an unmodifiable set and merges duplicates, such as [i] listed twice.
        return Set.copyOf(list.isEmpty() ? fallback : list);
    }

    /**
     * Remove forwards that point at commands that do not exist.
     * Missing ones are logged quietly; the message is then delivered by Vystorm Chat.
     */
    void dropMissingForwards(Predicate<String> commandExists, Logger log) {
        // replaceAll keeps every id, so defaultChannel still resolves afterwards; channels without
        // a forward command are returned unchanged.
        channels.replaceAll((id, channel) -> {
            String forward = channel.forwardCommand();
            if (forward.isEmpty()) return channel;
            // Only the first word is tested as the command, e.g. the forward msg staff checks msg.
            String name = forward.split(" ", 2)[0];
            if (commandExists.test(name)) return channel;
            // Logged at FINE and only when a logger is passed; the channel is then replaced by a
            // copy without its forward.
            if (log != null) log.fine("Channel '" + id + "': /" + name + " does not exist (yet), messages are delivered by Vystorm Chat");
            return channel.withoutForward();
        });
    }

    /** Whether this channel also carries the bridge - on top of the master switch also the allow-list. */
    boolean relayed(Channel channel) {
        // Goes through enabled(), so switching CHAT off also stops every relay.
        if (!enabled(Feature.RELAY)) return false;
        // An asterisk relays every channel, so an emptied only-channels list relays nothing unless
        // the asterisk is listed.
        return relayChannels.contains("*") || relayChannels.contains(channel.id().toLowerCase(Locale.ROOT));
    }

    /** Whether a placeholder is on the trusted list. */
    boolean trustedPlaceholder(String token) {
        return trustedPlaceholders.contains(placeholderKey(token));
    }

    /** Lower-cased placeholder identifier without surrounding percent signs. */
    static String placeholderKey(String token) {
        // Null becomes an empty key, and one percent sign is stripped from each end, e.g.
        // %Player_Name% with surrounding spaces gives player_name.
        String key = token == null ? "" : token.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("%")) key = key.substring(1);
        if (key.endsWith("%")) key = key.substring(0, key.length() - 1);
        return key;
    }

    /** Is a feature switched on at all - {@link #active} also requires everything it needs. */
    boolean enabled(Feature feature) {
        // A feature counts only if its own flag is on and, unless it is CHAT itself, CHAT is on
        // too.
        return !off.contains(feature)
            && (feature == Feature.CHAT || !off.contains(Feature.CHAT));
    }

    /** Channel by id. */
    Channel channel(String id) {
        // Ids are looked up lower-cased, like the default channel; a null id returns null instead
        // of throwing.
        return id == null ? null : channels.get(id.toLowerCase(Locale.ROOT));
    }

    Channel defaultChannel() {
        // Not null after construction, since defaultChannel was chosen from the map's keys and
        // dropMissingForwards keeps every key.
        return channels.get(defaultChannel);
    }

    Channel coreTrade() {
        // Returns the first channel flagged coreTrade in map iteration order, or null when none is
        // flagged.
        for (Channel channel : channels.values()) {
            if (channel.coreTrade()) return channel;
        }
        return null;
    }
}
