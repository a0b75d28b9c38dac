/*
 * Turns one chat message into per-viewer Adventure components and a plain Discord string. The
 * constructor derives the mentioned ids and the everyone flag from the mention hits. render picks
 * a viewer's variant, line assembles the channel format, sender name and body, and body layers
 * mention highlighting over a base body built once per language. Four concurrent maps memoize
 * bodies, names, whole lines and placeholder values, so viewers sharing a language and option set
 * reuse one component. restrictTo builds a new Delivery with empty caches and the same callbacks,
 * so the original and its narrowed copy never share caches.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.entity.Player;

/**
 * One message being delivered. Each viewer's line is {@link #render}ed for their own language and
 * permissions and cached per variant; lines for a viewer who is mentioned ({@link #mentions}) are built
 * for that viewer alone and not cached.
 */
final class Delivery {
    final ChatService service;
    final Player sender;
    final PlayerState state;
    final Channel channel;
    final Settings settings;
    final String text;
    final String plain;
    final Set<PlayerText.Style> styles;
    final boolean linksAllowed;
    final Showcase.Snapshot showcase;
    final List<Mentions.Hit> hits;
    final Set<UUID> mentioned;
    final boolean everyone;
    final Map<UUID, Visibility.Reach> reach;
    /**
     * Both callbacks default to no-ops, so running them without assigning them does nothing;
     * restrictTo carries them over to its copy.
     */
    Runnable accepted = () -> {};
    Runnable failed = () -> {};
    /** Viewers kept by {@link #restrictTo} regardless of the recipient set. */
    volatile Set<UUID> tabHidden = Set.of();
    /**
     * Captured at construction, so every viewer's timestamp hover shows the same instant; a
     * restrictTo copy gets its own, later time.
     */
    final long time = System.currentTimeMillis();

    /**
     * Keyed by language for base bodies and by language plus |m| plus an optional self marker for
     * the shared mention variant; see body.
     */
    private final Map<String, Component> bodies = new ConcurrentHashMap<>();
    /**
     * Keyed by language|pmClick, so one name component serves every viewer with that pair.
     */
    private final Map<String, Component> names = new ConcurrentHashMap<>();
    private final Map<String, Component> lines = new ConcurrentHashMap<>();
    /**
     * Sender placeholder results, resolved at most once per placeholder name per delivery and
     * shared across all languages.
     */
    private final Map<String, String> placeholderValues = new ConcurrentHashMap<>();

    Delivery(ChatService service, Player sender, PlayerState state, Channel channel, String text, String plain,
             Set<PlayerText.Style> styles, boolean linksAllowed, Showcase.Snapshot showcase, List<Mentions.Hit> hits,
             Map<UUID, Visibility.Reach> reach) {
        this.service = service;
        this.sender = sender;
        this.state = state;
        this.channel = channel;
        // The settings reference is taken once, so every render of this delivery uses the object
        // the service returned at construction.
        this.settings = service.settings();
        this.text = text;
        this.plain = plain;
        this.styles = styles;
        this.linksAllowed = linksAllowed;
        this.showcase = showcase;
        this.hits = hits;
        // Derived from hits here rather than passed in, so restrictTo's copy recomputes the same
        // values from the same hits.
        this.mentioned = Mentions.players(hits);
        this.everyone = Mentions.everyone(hits);
        this.reach = reach;
    }

    /** A copy whose audience keeps only {@code recipients} and the tab-hidden viewers. */
    Delivery restrictTo(Set<UUID> recipients) {
        // LinkedHashMap keeps reach's iteration order, so listeners on the copy lists ids in the
        // original order.
        Map<UUID, Visibility.Reach> narrowed = new LinkedHashMap<>();
        // The volatile field is read once so the filter and the copy see the same set.
        Set<UUID> hidden = tabHidden;
        reach.forEach((uuid, level) -> {
            if (recipients.contains(uuid) || hidden.contains(uuid)) narrowed.put(uuid, level);
        });
        // Hits still name viewers dropped from the audience, but mentions also requires NORMAL
        // reach, and reach.get returns null for a dropped viewer.
        Delivery copy = new Delivery(service, sender, state, channel, text, plain, styles, linksAllowed, showcase, hits, narrowed);
        copy.accepted = accepted;
        copy.failed = failed;
        copy.tabHidden = hidden;
        return copy;
    }

    List<UUID> listeners() {
        List<UUID> audience = new ArrayList<>();
        for (Map.Entry<UUID, Visibility.Reach> entry : reach.entrySet()) {
            // Spies and other reach levels are excluded, as is the sender. Example: reach {A:
            // NORMAL, sender: NORMAL, B: SPY} gives [A].
            if (entry.getValue() == Visibility.Reach.NORMAL && !entry.getKey().equals(sender.getUniqueId())) {
                audience.add(entry.getKey());
            }
        }
        return audience;
    }

    /** The outbound Discord body: showcase tokens become plain-text descriptions. */
    String discordText() {
        // Replacements run in the order item, inventory, position, each pass working on the
        // previous result.
        String body = plain;
        if (showcase.item() != null) {
            // Example: a stack of 16 OAK_LOG becomes "16 × oak log".
            String itemName = showcase.item().getAmount() + " × "
                    + showcase.item().getType().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
            body = replacePlain(body, settings.itemTokens, itemName);
        }
        if (showcase.inventory() != null) {
            body = replacePlain(body, settings.inventoryTokens, "[inventory: in-game only]");
        }
        if (showcase.position() != null) {
            org.bukkit.Location position = showcase.position();
            body = replacePlain(body, settings.positionTokens,
                    "[" + position.getWorld().getName() + " " + position.getBlockX() + " " + position.getBlockY() + " " + position.getBlockZ() + "]");
        }
        return body;
    }

    /**
     * Replaces every occurrence of each token, case-insensitively and literally: quote keeps
     * tokens from acting as regex, and quoteReplacement keeps $ or backslashes in the replacement
     * from being read as group references. replaceToken, by contrast, replaces only the first
     * match.
     */
    private static String replacePlain(String body, Set<String> tokens, String replacement) {
        for (String token : tokens) {
            body = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(token),
                    java.util.regex.Pattern.CASE_INSENSITIVE)
                    .matcher(body).replaceAll(java.util.regex.Matcher.quoteReplacement(replacement));
        }
        return body;
    }

    boolean mentions(UUID viewer) {
        // True only for a non-sender viewer who is named or covered by everyone and has NORMAL
        // reach; a spy or a viewer absent from reach is never highlighted, even when named.
        return !viewer.equals(sender.getUniqueId())
                && (mentioned.contains(viewer) || everyone)
                && reach.get(viewer) == Visibility.Reach.NORMAL;
    }

    /** One viewer's line, cached per language and variant unless the viewer is mentioned. */
    Component render(Object raw) {
        Lang lang = service.lang();
        // Any non-player viewer gets a fixed English line without timestamps, spy prefix, PM click
        // or client tab wrapping.
        if (raw instanceof Player player) {
            UUID uuid = player.getUniqueId();
            Profile profile = service.plugin().profiles().cached(uuid);
            // Timestamps need both the feature and the viewer's cached profile opting in; a viewer
            // whose profile isn't cached gets no stamp.
            boolean stamps = settings.enabled(Settings.Feature.TIMESTAMPS)
                    && profile != null && profile.timestamps();
            boolean spy = reach.get(uuid) == Visibility.Reach.SPY;
            String language = lang.language(player);
            boolean pmClick = settings.enabled(Settings.Feature.PRIVATE_MESSAGES)
                    && player.hasPermission("vystormchat.msg");
            // A mentioned viewer's line carries their own highlight, so it is built fresh on every
            // call and never stored.
            if (mentions(uuid)) return line(language, uuid, spy, stamps, true, pmClick);
            // Example shape: en|true|false|true. Two viewers with the same language and the same
            // three flags receive the same cached component.
            String shape = language + "|" + stamps + "|" + spy + '|' + pmClick;
            return lines.computeIfAbsent(shape, key -> line(language, null, spy, stamps, true, pmClick));
        }
        return line("en", null, false, false, false, false);
    }

    /** @param clientTag whether the line is passed through the service's client tab wrapping. */
    private Component line(String language, UUID highlight, boolean spy, boolean stamps, boolean clientTag, boolean pmClick) {
        Lang lang = service.lang();
        ChatTabs tabs = service.plugin().tabs();
        // tabs may be null; copyable wrapping and line icons apply only when it exists and
        // decorates.
        boolean decorated = tabs != null && tabs.decorates();
        Component body = body(language, highlight);
        if (decorated) body = tabs.copyable(language, body, plain);
        // Null when settings.placeholderApi or hooks().papi() is false; otherwise each placeholder
        // is resolved against the sender and memoized in placeholderValues.
        java.util.function.Function<String, String> placeholders = settings.placeholderApi && service.plugin().hooks().papi()
                ? placeholder -> placeholderValues.computeIfAbsent(placeholder, key -> service.plugin().hooks().placeholder(sender, key))
                : null;
        // A null group becomes an empty string, both in the nested channel tag and in the outer
        // format.
        String group = state.groupName(channel.scope());
        // channel_name and group_name are bound twice, inside the rendered channel tag and
        // directly in the outer format, so a format can use either the channel tag or the bare
        // names.
        Component result = Formats.render(channel.format(), placeholders, settings::trustedPlaceholder,
                Placeholder.component("channel", Formats.render(channel.localizedTag(), null, Formats.playerTags(state),
                        Placeholder.unparsed("channel_name", channel.label(lang, language)),
                        Placeholder.unparsed("group_name", group == null ? "" : group))),
                Placeholder.unparsed("channel_name", channel.label(lang, language)),
                Placeholder.unparsed("group_name", group == null ? "" : group),
                Placeholder.component("name", name(language, pmClick)), Placeholder.component("message", body),
                Formats.playerTags(state));
        if (decorated && tabs.lineIcons) {
            result = Component.text().append(tabs.icon(language, channel)).append(result).build();
        }
        // Wrapping order is icon, then spy prefix in front of it, then the timestamp hover over
        // the whole line including the prefix, and client tab wrapping last.
        if (spy) result = lang.component(language, "spy-prefix").append(result);
        if (stamps) {
            // The formatter is built on each call using the server's default zone; ofPattern
            // throws IllegalArgumentException for a pattern it cannot parse.
            String stamp = java.time.format.DateTimeFormatter.ofPattern(settings.timestampFormat, java.util.Locale.ROOT)
                    .withZone(java.time.ZoneId.systemDefault()).format(java.time.Instant.ofEpochMilli(time));
            result = Component.text().append(result)
                    .hoverEvent(HoverEvent.showText(lang.component(language, "timestamp-hover", "time", stamp)))
                    .build();
        }
        return clientTag ? service.clientTab(channel, result) : result;
    }

    /** The sender's formatted name with the hover card and, when {@code pmClick} is set, a click that
     *  starts a private message to them. */
    Component name(String language, boolean pmClick) {
        // Without hover cards the name has neither a hover nor a click, even when pmClick is true.
        return names.computeIfAbsent(language + "|" + pmClick, key -> {
            String nameFormat = settings.enabled(Settings.Feature.NAME_FORMATS)
                    ? settings.formats.nameFormat(sender::hasPermission).format() : "<player>";
            Component component = Formats.render(nameFormat, null, Formats.playerTags(state));
            if (!settings.enabled(Settings.Feature.HOVER_CARDS)) return component;
            component = component.hoverEvent(HoverEvent.showText(service.hoverCard(language, state, pmClick)));
            if (!pmClick) return component;
            ChatTabs tabs = service.plugin().tabs();
            // With decorating tabs that enable line actions, the click goes to the tab writer;
            // otherwise it suggests the msg command with a trailing space ready for the message
            // text.
            if (tabs != null && tabs.decorates() && tabs.lineActions) {
                return component.clickEvent(ChatTabs.writeTo(state.name()));
            }
            return component.clickEvent(ClickEvent.suggestCommand("/vchat msg " + state.name() + " "));
        });
    }

    Component body(String language, UUID highlight) {
        // The base body is always built and cached per language first; when there are no hits it
        // is returned unchanged.
        Component base = bodies.computeIfAbsent(language, this::baseBody);
        if (hits.isEmpty()) return base;
        // Example: language de with no highlight gives the key de|m|, which the |m| part keeps
        // apart from the plain de base key.
        String mentionKey = language + "|m|" + (highlight == null ? "" : "self");
        // A highlighted, mentioned viewer gets a fresh variant that is not cached; a highlight
        // that is neither named nor covered by everyone falls through to the shared variant.
        if (highlight != null && (mentioned.contains(highlight) || everyone)) {
            return mentionBody(base, highlight);
        }
        // One shared variant per language for every other viewer.
        return bodies.computeIfAbsent(mentionKey, key -> mentionBody(base, null));
    }

    private Component baseBody(String language) {
        Lang lang = service.lang();
        // Steps run in order: parse with the allowed styles, localize the link-removed marker,
        // apply the channel colour, build link components, then replace showcase tokens.
        Component component = PlayerText.parse(text, styles);
        // Only when the configured replacement is exactly this marker is it swapped for the
        // viewer's localized link-removed component.
        if (settings.linkReplacement.equals("[link removed]")) {
            component = component.replaceText(builder -> builder
                    .matchLiteral("[link removed]")
                    .replacement(lang.component(language, "link-removed")));
        }
        net.kyori.adventure.text.format.TextColor color = Formats.color(channel.color());
        // colorIfAbsent keeps colours already set by the sender's styles.
        if (color != null) component = component.colorIfAbsent(color);
        if (settings.enabled(Settings.Feature.LINKS)) {
            component = component.replaceText(TextReplacementConfig.builder()
                    .match(Links.LINK)
                    .replacement((match, builder) -> {
                        // trimTrailing shortens the match, and the removed trailer is appended as
                        // plain text after the link so the sender's characters stay. Returning the
                        // builder unchanged leaves a disallowed link as plain text unless
                        // linksAllowed is set.
                        String link = Links.trimTrailing(match.group(1));
                        if (!linksAllowed && !Links.allowed(link, settings.allowedDomains)) return builder;
                        Component linkComponent = Formats.render(settings.linkFormat, null, Placeholder.unparsed("link", link))
                                .clickEvent(ClickEvent.openUrl(Links.url(link)))
                                .hoverEvent(HoverEvent.showText(lang.component(language, "link-hover", "url", Links.url(link))));
                        String trailer = match.group(1).substring(link.length());
                        return trailer.isEmpty() ? linkComponent
                                : Component.text().append(linkComponent).append(Component.text(trailer));
                    })
                    .build());
        }
        if (showcase.item() != null) {
            component = replaceToken(component, settings.itemTokens,
                    Showcase.item(service.plugin().core().compat().platform(), lang, language, showcase.item()));
        }
        if (showcase.inventory() != null) {
            component = replaceToken(component, settings.inventoryTokens,
                    Showcase.inventoryButton(lang, language, showcase.inventory(), showcase.owner(), service.plugin()));
        }
        if (showcase.position() != null) {
            component = replaceToken(component, settings.positionTokens,
                    service.position(showcase.position()));
        }
        return component;
    }

    private static Component replaceToken(Component body, Set<String> tokens, Component replacement) {
        // All tokens are joined into one case-insensitive alternation and only the first match is
        // replaced, so a repeated token shows one showcase and later copies stay text. Example:
        // tokens [item] and [i] give \Q[item]\E|\Q[i]\E.
        StringBuilder pattern = new StringBuilder();
        for (String token : tokens) {
            pattern.append(pattern.isEmpty() ? "" : "|").append(java.util.regex.Pattern.quote(token));
        }
        return body.replaceText(TextReplacementConfig.builder()
                .match(java.util.regex.Pattern.compile(pattern.toString(), java.util.regex.Pattern.CASE_INSENSITIVE))
                .once()
                .replacement(replacement)
                .build());
    }

    private Component mentionBody(Component base, UUID highlight) {
        // Maps names to ids for known player states; below it is looked up with the lowercased
        // handle.
        Map<String, UUID> online = service.plugin().states().names();
        StringBuilder names = new StringBuilder();
        // Only mentioned players that still have a state add a quoted name; if none remain and
        // everyone is false, the base body is returned unchanged.
        for (UUID uuid : mentioned) {
            PlayerState target = service.plugin().states().get(uuid);
            if (target != null) {
                names.append(names.isEmpty() ? "" : "|").append(java.util.regex.Pattern.quote(target.name()));
            }
        }
        if (everyone) names.append(names.isEmpty() ? "" : "|").append("everyone|here");
        if (names.isEmpty()) return base;

        // With mentionsPlainNames the @ is optional, so a bare name also matches.
        String prefix = settings.mentionsPlainNames ? "@?" : "@";
        // The lookbehind stops matches inside words or after another @, and the lookahead stops a
        // name matching the start of a longer one. Example: for Alex, "@alex" and "alex" match,
        // but "alexander" and "x@alex" do not.
        String regex = "(?<![A-Za-z0-9_@])" + prefix + "(?:" + names + ")(?![A-Za-z0-9_])";
        var pattern = java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.CASE_INSENSITIVE);
        return base.replaceText(TextReplacementConfig.builder()
                .match(pattern)
                .replacement((match, builder) -> {
                    String found = match.group();
                    String handle = found.startsWith("@") ? found.substring(1).toLowerCase(java.util.Locale.ROOT)
                            : found.toLowerCase(java.util.Locale.ROOT);
                    if (!found.startsWith("@")
                            && (handle.equals("everyone") || handle.equals("here"))) {
                        // A plain `everyone` or `here` is prose; only the @ form is a mention.
                        return builder;
                    }
                    boolean everyoneMention = found.startsWith("@")
                            && (handle.equals("everyone") || handle.equals("here"));
                    if (!everyoneMention && !online.containsKey(handle)) {
                        // Names no longer known to the state registry stay plain text.
                        return builder;
                    }
                    // self holds for any @everyone or @here once a highlight viewer is given, or
                    // for that viewer's own name; every other match gets the normal template.
                    boolean self = highlight != null
                            && (everyoneMention || highlight.equals(online.get(handle)));
                    String template = self ? settings.mentionHighlightSelf : settings.mentionHighlight;
                    // The matched text, including its @ and original case, is inserted unparsed as
                    // the mention placeholder.
                    return Formats.render(template, null,
                            Placeholder.unparsed("mention", found));
                })
                .build());
    }
}
