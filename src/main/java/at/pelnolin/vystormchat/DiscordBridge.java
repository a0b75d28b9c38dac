/*
 * Bridges the plugin's chat channels to Discord in both directions. configure takes a settings
 * snapshot, resolves the bot token, tells the REST queue which destinations are still valid, and
 * starts or stops the gateway. chat, event, report and test turn outbound text into JSON jobs for
 * that queue. Gateway MESSAGE_CREATE payloads come back through inbound, are filtered into a Line
 * by accept and are shown on the main thread. pulse must be called periodically to drive the
 * queue, the gateway and the presence, and close sends the stop announcement before tearing both
 * down.
 */
package at.pelnolin.vystormchat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

/**
 * The connection to Discord. It resolves the token, decides which route each
 * entry takes, sends outbound messages through the queue and turns inbound
 * gateway events into lines ready to be shown in game.
 */
final class DiscordBridge {

    /**
     * Where the bridge gets the host's facts and does its work.
     */
    interface Host {

        /** Runs the task on the main thread. */
        void main(Runnable task);

        /** Runs on the host's ordinary worker pool. */
        void async(Runnable task);

        /**
         * Looks up a message by key; every call here passes placeholders as alternating name and
         * value arguments.
         */
        String text(String key, Object... placeholders);

        /** True when anyone at all is allowed the permission. */
        boolean publicPermission(String permission);

        Path dataFolder();

        /**
         * The result goes through clean, so a missing variable (null) reads as no token.
         */
        String environment(String name);

        /**
         * Checked once per bridge so that a second bridging plugin can be warned about.
         */
        boolean pluginPresent(String name);

        int onlinePlayers();

        int maxPlayers();

        /** Shows an inbound line in game; {@code consoleText} is its plain form for the console. */
        void show(Line line, Component rendered, String consoleText);

        Logger log();
    }

    /** Where the token came from, so the report can say so without leaking it. */
    enum TokenSource {
        /**
         * Tried in declaration order: ENVIRONMENT beats FILE, which beats CONFIG. NONE means all
         * three were empty.
         */
        ENVIRONMENT, FILE, CONFIG, NONE
    }

    /**
     * Name of the environment variable that readToken checks before anything else.
     */
    static final String TOKEN_ENV = "VYSTORM_CHAT_DISCORD_TOKEN";
    /**
     * Resolved inside the host's data folder; the first usable line of this file is the token.
     */
    static final String TOKEN_FILE = "discord-token.txt";
    /**
     * Default REST base, used when the constructor is given no api URI.
     */
    static final URI API = URI.create("https://discord.com/api/v10");

    private final Host host;
    private final DiscordGateway.Transport transport;
    private final java.util.function.LongSupplier clock;
    /**
     * Base for bot-channel message URIs, built as api + "/channels/<id>/messages".
     */
    private final URI api;
    private final URI gatewayUrl;

    private final DiscordRest rest;
    /**
     * Inbound Discord messages are rate-checked per author under the key "discord:" plus the
     * author id.
     */
    private final SpamGuard spam = new SpamGuard();
    /**
     * configure replaces the whole snapshot. Readers copy it into a local first, so that one call
     * works against a single snapshot.
     */
    private volatile Settings settings;
    private volatile DiscordGateway gateway;

    /** The resolved bot token. */
    private volatile String token = "";
    private volatile TokenSource tokenSource = TokenSource.NONE;
    /**
     * Shown by status only when neither the gateway nor the queue reports an error.
     */
    private volatile String lastWarning = "";

    /**
     * Set once and never cleared, so the duplicate-bridge warning is logged at most once per
     * bridge.
     */
    private boolean warnedDiscordSrv;
    private boolean started;
    /**
     * Starts at -1 so that the first real player count always differs and is published.
     */
    private int lastCount = -1;
    // Far in the past, but far enough from Long.MIN_VALUE that "now - lastPresence" cannot overflow.
    private long lastPresence = Long.MIN_VALUE / 2;

    DiscordBridge(Host host, DiscordRest.Http http, DiscordGateway.Transport transport,
            java.util.function.LongSupplier clock, URI api, URI gatewayUrl) {
        this.host = host;
        this.transport = transport;
        this.clock = clock;
        this.api = api == null ? API : api;
        this.gatewayUrl = gatewayUrl;
        // The token is passed as a supplier reading the volatile field, so the queue sees whatever
        // token the latest configure resolved.
        this.rest = new DiscordRest(http, clock, host::async, host.log(), 200, () -> token);
    }

    /**
     * Applies a settings snapshot: resolves the token, rebuilds the routes, checks
     * every mapping and (re)starts the gateway if that is what the snapshot wants.
     */
    synchronized void configure(Settings settings) {
        // Published before anything else, so chat and inbound calls running on other threads pick
        // up the new snapshot at once.
        this.settings = settings;
        spam.configure(settings.spam);
        rest.cap(settings.discord.queueSize);
        rest.reset();
        // A warning from an earlier snapshot no longer holds; the checks below set it again.
        lastWarning = "";

        // The token is only re-read while the bridge is active; otherwise the earlier token and
        // its source stay as they were.
        if (settings.active(Settings.Feature.DISCORD)) readToken(settings);
        // This must run after readToken, because botOn, and therefore which bot routes count as
        // valid, depends on the token.
        updateRoutes(settings);

        Logger log = host.log();
        // Only features whose enum name starts with DISCORD are checked. One that is switched on
        // while its prerequisite (returned by missing) is off is just logged; nothing is changed.
        for (Settings.Feature flag : Settings.Feature.values()) {
            if (flag.name().startsWith("DISCORD") && settings.enabled(flag)) {
                Settings.Feature blocker = settings.missing(flag);
                if (blocker != null) {
                    log.warning(flag.path + " is on but needs " + blocker.path
                            + ", which is off; it does nothing.");
                }
            }
        }

        // Turning the whole bridge off also closes any open gateway connection.
        if (!settings.active(Settings.Feature.DISCORD)) {
            stopGateway();
            return;
        }

        // Broken mappings are only logged here. bridged() applies the same problem checks and
        // skips these links at send and receive time.
        for (DiscordConfig.Link link : settings.discord.links.values()) {
            Channel channel = settings.channel(link.channel());
            String problem = problem(settings, link, channel);
            if (problem != null) {
                log.warning("discord.channels." + link.channel() + ": " + problem);
            }
        }
        if (settings.discord.links.isEmpty()) {
            log.info("Discord bridge is on, but no channel under discord.channels "
                    + "has a webhook or a discord-id yet.");
        }

        // Warns about a second installed bridging plugin, once per bridge.
        if (!warnedDiscordSrv && host.pluginPresent("DiscordSRV")) {
            warnedDiscordSrv = true;
            log.warning("DiscordSRV is installed too. Channels in relay.only-channels "
                    + "reach DiscordSRV and Vystorm Chat's own bridge, so a channel "
                    + "bridged by both posts twice. Bridge each channel in only one "
                    + "of them.");
        }

        if (!settings.active(Settings.Feature.DISCORD_BOT)) {
            stopGateway();
            return;
        }
        // The bot feature is on but no token was found. lastWarning records this so that status
        // can report it.
        if (token.isEmpty()) {
            stopGateway();
            lastWarning = "no bot token";
            log.warning("discord.bot.enabled is on, but there is no bot token: put it "
                    + "into plugins/VystormChat/discord-token.txt (or the environment "
                    + "variable " + TOKEN_ENV + ") and run /vchat reload.");
            return;
        }

        // A running gateway is kept across reloads if it is still the current one and was started
        // with the same token. Otherwise the old connection is stopped before a new one is
        // created.
        DiscordGateway current = gateway;
        if (current != null && current.state() != DiscordGateway.State.STOPPED
                && current.state() != DiscordGateway.State.OFF && same(current)) {
            return;
        }
        stopGateway();
        // Received messages are delivered to inbound, and Math::random is supplied as the
        // gateway's source of random numbers.
        DiscordGateway created = new DiscordGateway(transport, clock, log, token,
                gatewayUrl, this::inbound, Math::random);
        // Recorded so that the next configure can tell whether the token has changed.
        gatewayToken = token;
        gateway = created;
        created.start();
    }

    /** Token the current gateway was started with; a change of it forces a reconnect. */
    private String gatewayToken = "";

    private boolean same(DiscordGateway current) {
        // True only while the given gateway is still the current one and the resolved token equals
        // the one it started with.
        return current == gateway && token.equals(gatewayToken);
    }

    /**
     * The order is the environment variable, then the first usable line of the token file, then
     * the config value. An unreadable file only logs a warning and falls through to the config.
     */
    private void readToken(Settings settings) {
        String fromEnv = clean(host.environment(TOKEN_ENV));
        if (!fromEnv.isEmpty()) {
            token = fromEnv;
            tokenSource = TokenSource.ENVIRONMENT;
            return;
        }
        // With no data folder there is no file to check, so the config value is used.
        Path file = host.dataFolder() == null
                ? null : host.dataFolder().resolve(TOKEN_FILE);
        if (file != null && java.nio.file.Files.isRegularFile(file)) {
            try {
                for (String line : java.nio.file.Files.readAllLines(
                        file, java.nio.charset.StandardCharsets.UTF_8)) {
                    String value = clean(line);
                    // Blank lines and lines starting with # are skipped. For example, a file
                    // holding "# token", an empty line and "Bot abc" yields "abc".
                    if (value.isEmpty() || value.startsWith("#")) continue;
                    token = value;
                    tokenSource = TokenSource.FILE;
                    return;
                }
            } catch (java.io.IOException unreadable) {
                // Only the exception's class name is logged, not its message.
                host.log().warning("Discord: " + TOKEN_FILE + " could not be read ("
                        + unreadable.getClass().getSimpleName() + ").");
            }
        }
        // Last resort. If this value is empty too, the token becomes "" and the source becomes
        // NONE.
        String fromConfig = clean(settings.discord.configToken);
        token = fromConfig;
        tokenSource = fromConfig.isEmpty() ? TokenSource.NONE : TokenSource.CONFIG;
    }

    /**
     * Strips whitespace and a leading "Bot " in any letter case. For example, "  bot  xyz " strips
     * to "bot  xyz", loses its first four characters to give " xyz", and strips again to "xyz".
     * null gives "".
     */
    private static String clean(String value) {
        String out = value == null ? "" : value.strip();
        if (out.regionMatches(true, 0, "Bot ", 0, 4)) out = out.substring(4).strip();
        return out;
    }

    /**
     * Why this mapping cannot be bridged, or {@code null} when it can.
     */
    String problem(Settings settings, DiscordConfig.Link link, Channel channel) {
        // The checks run in order and the first failing one decides the message.
        if (channel == null) return "there is no chat channel with this id";
        if (channel.scope() != Channel.Scope.GLOBAL) {
            return "only channels with scope global can be bridged (this one is "
                    + channel.scope().name().toLowerCase(java.util.Locale.ROOT) + ")";
        }
        if (!channel.forwardCommand().isEmpty()) {
            return "this channel hands its messages to /" + channel.forwardCommand()
                    + " and cannot be bridged";
        }
        // A channel that needs a read permission is refused unless that permission is granted to
        // everyone or the link sets allow-restricted.
        if (!channel.readPermission().isEmpty() && !link.allowRestricted()
                && !host.publicPermission(channel.readPermission())) {
            return "only some players may read this channel ("
                    + channel.readPermission()
                    + "); set allow-restricted: true to bridge it anyway";
        }
        return null;
    }

    private DiscordConfig.Link bridged(Settings settings, Channel channel) {
        // Returns the link only when the channel has a mapping and that mapping passes every
        // problem check; otherwise null.
        if (channel == null) return null;
        DiscordConfig.Link link = settings.discord.link(channel.id());
        return link == null || problem(settings, link, channel) != null ? null : link;
    }

    // --- outbound -------------------------------------------------------------

    /**
     * Sends a chat line from a bridged channel to Discord.
     */
    void chat(Channel channel, UUID player, String name, String plain) {
        Settings settings = this.settings;
        if (settings == null || !settings.active(Settings.Feature.DISCORD)) return;

        DiscordConfig.Link link = bridged(settings, channel);
        if (link == null) return;

        boolean users = settings.active(Settings.Feature.DISCORD_USER_MENTIONS);
        // A message that is blank after conversion is not sent at all.
        String content = DiscordText.content(plain, users);
        if (content.isBlank()) return;

        String label = "channel " + channel.id();
        // A webhook is preferred over the bot. When there is no webhook and the bot is unusable,
        // the line is dropped silently.
        if (link.hasWebhook()) {
            String username = DiscordText.fill(settings.discord.webhookName, player, name, false);
            String avatar = DiscordText.fill(settings.discord.avatar, player, name, true);
            rest.submit(webhookJob(link.webhook(), label, content,
                    DiscordText.webhookName(username), avatar, users));
        } else if (link.hasDiscordId() && botOn(settings)) {
            // A bot cannot put arbitrary names on a message, so it prefixes them.
            String line = "**" + DiscordText.escapeMarkdown(name) + "**: " + content;
            // The prefixed line is cut to Discord's 2000-character content limit, so the name
            // prefix counts toward it.
            rest.submit(botJob(link.discordId(), label,
                    DiscordText.cut(line, 2000), users));
        }
    }

    private void updateRoutes(Settings settings) {
        // Maps each job label that is still valid to its URI. The labels have to match the ones
        // webhookJob ("webhook of ...") and botJob ("bot channel of ...") produce, and the
        // feature-path labels that event uses.
        java.util.Map<String, URI> destinations = new java.util.HashMap<>();
        if (settings.active(Settings.Feature.DISCORD)) {
            for (Channel channel : settings.channels.values()) {
                DiscordConfig.Link link = bridged(settings, channel);
                if (link == null) continue;
                if (link.hasWebhook()) {
                    destinations.put("webhook of channel " + channel.id(),
                            URI.create(link.webhook()));
                } else if (botOn(settings) && link.hasDiscordId()) {
                    destinations.put("bot channel of channel " + channel.id(),
                            URI.create(api + "/channels/" + link.discordId() + "/messages"));
                }
            }
            if (settings.active(Settings.Feature.DISCORD_REPORTS)
                    && !settings.discord.reportsWebhook.isEmpty()) {
                destinations.put("webhook of reports webhook",
                        URI.create(settings.discord.reportsWebhook));
            }
            for (Settings.Feature flag : Settings.Feature.values()) {
                if (flag.path.startsWith("discord.events.") && settings.active(flag)) {
                    // eventJob is called with empty content only to learn where announcements
                    // would currently go.
                    DiscordRest.Job job = eventJob(settings, "");
                    if (job != null) destinations.put(flag.path, job.uri());
                }
            }
        }
        // A queued job stays deliverable only when its label is still mapped to exactly its URI.
        // If the bridge is off, the map is empty and no job passes.
        rest.routes(job -> job.uri().equals(destinations.get(job.label())));
    }

    /**
     * A stable id for the destination a channel's messages go to, or {@code null}
     * when nothing is sent. It is a hash of the webhook URL or Discord channel id,
     * so the URL itself is not exposed.
     */
    String outboundRoute(Channel channel) {
        Settings settings = this.settings;
        if (settings == null || !settings.active(Settings.Feature.DISCORD)) return null;
        DiscordConfig.Link link = bridged(settings, channel);
        // No route when the channel isn't bridged, or when it has no webhook and cannot use the
        // bot.
        if (link == null || (!link.hasWebhook() && !(link.hasDiscordId() && botOn(settings)))) {
            return null;
        }
        String destination = link.hasWebhook() ? link.webhook() : link.discordId();
        // A name-based UUID (MD5) is deterministic, so the same webhook URL or channel id always
        // gives the same id without exposing the value.
        return UUID.nameUUIDFromBytes(destination.getBytes(java.nio.charset.StandardCharsets.UTF_8))
                .toString();
    }

    boolean outbound(Channel channel) {
        return outboundRoute(channel) != null;
    }

    private boolean botOn(Settings settings) {
        // Bot sending needs both the bot feature and a non-empty token.
        return settings.active(Settings.Feature.DISCORD_BOT) && !token.isEmpty();
    }

    // --- outbound events ------------------------------------------------------

    /** An announcement in plain text from the fixed vocabulary, not from chat. */
    void event(Settings.Feature feature, String key, Object... placeholders) {
        Settings settings = this.settings;
        if (settings == null || !settings.active(feature)) return;

        // The announcement text is neutralised and cut to 2000 characters before it is queued.
        String content = DiscordText.cut(
                DiscordText.neutralise(host.text(key, placeholders), false),
                2000);
        DiscordRest.Job job = eventJob(settings, content);
        if (job == null) return;
        // Labelled with the feature's path, which is the key updateRoutes checks it under.
        rest.submit(new DiscordRest.Job(job.route(), feature.path, job.uri(),
                job.bot(), job.body(), 0));
    }

    /**
     * Where announcements go: the dedicated events webhook if one is set, else
     * the default channel's mapping or the first other bridged channel.
     */
    private DiscordRest.Job eventJob(Settings settings, String content) {
        // A dedicated events webhook wins outright; no channel mapping is considered then.
        if (!settings.discord.eventsWebhook.isEmpty()) {
            return webhookJob(settings.discord.eventsWebhook, "events webhook",
                    content, null, null, false);
        }
        List<DiscordConfig.Link> candidates = new ArrayList<>();
        // The default channel's link is tried first, then every other bridged channel in the
        // iteration order of settings.channels, without duplicates.
        DiscordConfig.Link preferred = bridged(settings, settings.defaultChannel());
        if (preferred != null) candidates.add(preferred);
        for (Channel channel : settings.channels.values()) {
            DiscordConfig.Link link = bridged(settings, channel);
            if (link != null && !candidates.contains(link)) candidates.add(link);
        }
        // Each candidate is used through its webhook if it has one, otherwise through the bot if
        // it has an id and the bot is usable. If none qualifies, the result is null and nothing is
        // announced.
        for (DiscordConfig.Link link : candidates) {
            if (link.hasWebhook()) {
                return webhookJob(link.webhook(), "channel " + link.channel(),
                        content, null, null, false);
            }
            if (link.hasDiscordId() && botOn(settings)) {
                return botJob(link.discordId(), "channel " + link.channel(),
                        content, false);
            }
        }
        return null;
    }

    void report(String reporter, String target, String reason) {
        Settings settings = this.settings;
        // Reports only go to the dedicated reports webhook, never through the bot.
        if (settings == null || !settings.active(Settings.Feature.DISCORD_REPORTS)
                || settings.discord.reportsWebhook.isEmpty()) {
            return;
        }
        // The names and the reason are escaped: they came from a player.
        String content = DiscordText.neutralise(host.text("discord.report",
                "reporter", DiscordText.escapeMarkdown(reporter),
                "player", DiscordText.escapeMarkdown(target),
                "reason", DiscordText.escapeMarkdown(reason)), false);
        // The text is cut after escaping, so the added escape characters count toward the 2000
        // limit.
        content = DiscordText.cut(content, 2000);
        rest.submit(webhookJob(settings.discord.reportsWebhook, "reports webhook",
                content, null, null, false));
    }

    /**
     * Sends the diagnostic line used to check a mapping.
     */
    String test(String channelId, String by) {
        Settings settings = this.settings;
        if (settings == null) return "discord.test-failed";
        Channel channel = settings.channel(channelId);
        if (channel == null) return "channel-unknown";
        // The same problem checks apply as for chat, so a test succeeds exactly where real traffic
        // would flow.
        DiscordConfig.Link link = settings.discord.link(channel.id());
        if (link == null || problem(settings, link, channel) != null) {
            return "discord.test-unmapped";
        }
        if (!link.hasWebhook() && !botOn(settings)) return "discord.test-unmapped";

        String content = DiscordText.content(host.text("discord.test-line",
                "channel", channel.displayName(), "player", by), false);
        boolean queued = rest.submit(link.hasWebhook()
                ? webhookJob(link.webhook(), "channel " + channel.id(), content, null, null, false)
                : botJob(link.discordId(), "channel " + channel.id(), content, false));
        // A false result from submit is reported as a failed test rather than a missing mapping.
        return queued ? null : "discord.test-failed";
    }

    private DiscordRest.Job webhookJob(String url, String label, String content,
            String username, String avatar, boolean users) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        if (username != null) body.addProperty("username", username);
        // A null or blank avatar is left out of the payload.
        if (avatar != null && !avatar.isBlank()) body.addProperty("avatar_url", avatar);
        body.add("allowed_mentions", allowedMentions(users));
        // All jobs for one webhook share the route key "webhook:" plus the hex hash of its URL, so
        // the URL itself does not appear in the route.
        return new DiscordRest.Job("webhook:" + Integer.toHexString(url.hashCode()),
                "webhook of " + label, URI.create(url), false, body.toString(), 0);
    }

    private DiscordRest.Job botJob(String discordId, String label, String content, boolean users) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        body.add("allowed_mentions", allowedMentions(users));
        // Bot jobs post to the channel's messages endpoint under api, with route key "channel:"
        // plus the id and the bot flag set.
        return new DiscordRest.Job("channel:" + discordId, "bot channel of " + label,
                URI.create(api + "/channels/" + discordId + "/messages"), true, body.toString(), 0);
    }

    /**
     * Which mentions Discord may turn into pings: user mentions only when
     * {@code users} is set, nothing else.
     */
    static JsonObject allowedMentions(boolean users) {
        // With users false the payload is {"parse":[]}, under which Discord pings nobody. With
        // true it is {"parse":["users"]}, so only user mentions ping.
        JsonObject mentions = new JsonObject();
        JsonArray parse = new JsonArray();
        if (users) parse.add("users");
        mentions.add("parse", parse);
        return mentions;
    }

    // --- inbound --------------------------------------------------------------

    /** One Discord message that will be shown to the server, ready to render. */
    record Line(Channel channel, String authorId, String name, String text) {
    }

    /**
     * A {@code MESSAGE_CREATE} payload from the gateway. Everything visible goes
     * to the main thread through {@link Host#main}.
     */
    void inbound(JsonObject message) {
        Settings settings = this.settings;
        DiscordGateway gateway = this.gateway;
        if (settings == null) return;

        // When there is no gateway, selfId is null and only the bot and system flags keep the
        // bridge's own messages out.
        Line line = accept(settings, message,
                gateway == null ? null : gateway.selfId(), clock.getAsLong());
        if (line == null) return;

        // The component and the console text are built on the calling thread; the main thread only
        // shows them.
        Component rendered = render(settings, line);
        String log = "[Discord] " + line.name() + ": " + line.text();
        host.main(() -> {
            // The settings may have moved on by the time the main thread runs.
            if (this.settings == settings) host.show(line, rendered, log);
        });
    }

    /**
     * Turns a gateway payload into a line, or returns {@code null} when it must
     * not be shown.
     */
    Line accept(Settings settings, JsonObject message, String selfId, long now) {
        // Each check returns null as soon as it fails, so a message has to pass all of them to be
        // shown.
        if (!settings.active(Settings.Feature.DISCORD_BOT)) return null;
        // Messages sent by webhooks, our own included, are not taken back in.
        if (has(message, "webhook_id")) return null;

        JsonObject author = object(message, "author");
        if (author == null) return null;
        String authorId = string(author, "id");
        if (authorId == null || authorId.equals(selfId)) return null;
        if (flag(author, "bot") || flag(author, "system")) return null;

        if (settings.discord.blockedUsers.contains(authorId)) return null;

        JsonElement typeValue = message.get("type");
        // A missing or non-primitive type counts as 0.
        int type = typeValue != null && typeValue.isJsonPrimitive()
                ? typeValue.getAsInt() : 0;
        if (type != 0 && type != 19) return null;   // default or reply

        // The source channel must be mapped by its Discord id, and that mapping must pass the same
        // checks as outbound traffic.
        DiscordConfig.Link link = settings.discord.byDiscordId(string(message, "channel_id"));
        if (link == null) return null;
        Channel channel = settings.channel(link.channel());
        if (bridged(settings, channel) == null) return null;

        // Display names of the mentioned users by id, for rewriting the mentions.
        java.util.Map<String, String> users = new java.util.HashMap<>();
        JsonElement mentions = message.get("mentions");
        if (mentions != null && mentions.isJsonArray()) {
            for (JsonElement mention : mentions.getAsJsonArray()) {
                if (!mention.isJsonObject()) continue;
                JsonObject user = mention.getAsJsonObject();
                JsonObject member = object(user, "member");
                // Each mentioned user's name is chosen from the server nickname, then the global
                // name, then the username, keyed by user id.
                users.put(string(user, "id"), DiscordText.displayName(
                        member == null ? null : string(member, "nick"),
                        string(user, "global_name"), string(user, "username")));
            }
        }

        JsonObject member = object(message, "member");
        // The author's display name follows the same preference and is cut to 32 characters.
        String name = DiscordText.cut(DiscordText.displayName(
                member == null ? null : string(member, "nick"),
                string(author, "global_name"), string(author, "username")), 32);

        StringBuilder text = new StringBuilder(DiscordText.fromDiscord(
                string(message, "content"), users));

        // When link checking is off, attachment URLs are always shown.
        boolean linksShown = !settings.enabled(Settings.Feature.LINKS);
        JsonElement attachments = message.get("attachments");
        if (attachments != null && attachments.isJsonArray()) {
            for (JsonElement attachment : attachments.getAsJsonArray()) {
                if (!attachment.isJsonObject()) continue;
                String url = string(attachment.getAsJsonObject(), "url");
                // Each attachment adds the localised file label, separated by a space unless the
                // text is still empty. For example, an empty message with one allowed image
                // becomes the label followed by the URL.
                text.append(text.isEmpty() ? "" : " ").append(host.text("discord.file"));
                // The URL is added only when links are not checked or its domain is allowed.
                if (url != null && (linksShown
                        || Links.allowed(url, settings.allowedDomains))) {
                    text.append(' ').append(url);
                }
            }
        }

        String body = text.toString().strip();
        // A message with only whitespace and no attachments is dropped.
        if (body.isEmpty()) return null;

        JsonObject referenced = object(message, "referenced_message");
        // The reply prefix is added only for type 19 with a referenced author, and it is added
        // before the spam and word checks, so they see it too.
        if (type == 19 && referenced != null) {
            JsonObject to = object(referenced, "author");
            JsonObject toMember = object(referenced, "member");
            if (to != null) {
                String toName = DiscordText.displayName(
                        toMember == null ? null : string(toMember, "nick"),
                        string(to, "global_name"), string(to, "username"));
                body = host.text("discord.reply", "name", toName) + " " + body;
            }
        }

        // Compared by identity, so the guard is reconfigured whenever this snapshot carries a
        // different spam settings object.
        if (spam.settings() != settings.spam) spam.configure(settings.spam);
        SpamGuard.Result checked = spam.check("discord:" + authorId, body, now);
        if (checked.blocked()) return null;
        // The guard may rewrite the text, and later steps work on its version.
        body = checked.text();

        if (!settings.filter.empty()) {
            WordFilter.Result filtered = settings.filter.apply(body);
            if (filtered.matched()) {
                // With the BLOCK action a match drops the message; otherwise the filtered text
                // replaces it.
                if (settings.filterAction == Settings.FilterAction.BLOCK) return null;
                body = filtered.text();
            }
        }
        if (settings.enabled(Settings.Feature.LINKS)) {
            // A null result means nothing had to be censored. Attachment URLs appended earlier go
            // through this check as well.
            String censored = Links.censor(body, settings.allowedDomains, settings.linkReplacement);
            if (censored != null) {
                if (settings.linkAction == Settings.FilterAction.BLOCK) return null;
                body = censored;
            }
        }

        // The 256-character cut is applied last, after every rewrite.
        body = DiscordText.cut(body, 256);
        return new Line(channel, authorId, name, body);
    }

    static Component render(Settings settings, Line line) {
        Channel channel = line.channel();
        // Name and message go in as unparsed placeholders, so MiniMessage tags typed on Discord
        // appear as literal text. Only the channel tag is rendered as markup.
        return Formats.render(settings.discord.inboundFormat, null,
                net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.component(
                        "channel", Formats.render(channel.tag(), null)),
                net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed(
                        "channel_name", channel.displayName()),
                net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed(
                        "name", line.name()),
                net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed(
                        "message", line.text()));
    }

    private static boolean has(JsonObject object, String key) {
        // An explicit JSON null counts as absent.
        return object.has(key) && !object.get(key).isJsonNull();
    }

    private static boolean flag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // True only for a primitive that reads as true.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Numbers come back as their string form; objects, arrays and JSON null give null.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    // --- lifecycle ------------------------------------------------------------

    /** Periodic tick: drives the queue and the gateway and updates the player count presence. */
    void pulse() {
        // The queue is pulsed even when no gateway exists.
        rest.pulse();

        DiscordGateway gateway = this.gateway;
        if (gateway == null) return;
        gateway.pulse();

        Settings settings = this.settings;
        if (settings == null || !settings.active(Settings.Feature.DISCORD_PLAYER_COUNT)
                || gateway.state() != DiscordGateway.State.READY) {
            return;
        }
        int count = host.onlinePlayers();
        long now = clock.getAsLong();
        // Presence is sent only when the count has changed and at least 30000 clock units have
        // passed. For example, a count of 5 sent at 100000 followed by 6 at 110000 is held back
        // until 130000; lastCount is still 5 then, so 6 goes out.
        if (count != lastCount && now - lastPresence >= 30000L) {
            lastCount = count;
            lastPresence = now;
            gateway.presence(host.text("discord.presence",
                    "online", count, "max", host.maxPlayers()));
        }
    }

    /** The start-up announcement, sent only once. */
    void started() {
        // Guards against a second start announcement for the lifetime of this bridge.
        if (started) return;
        started = true;
        event(Settings.Feature.DISCORD_SERVER_START, "discord.events.server-start");
    }

    void close() {
        // The shutdown announcement is sent directly on its own thread, waiting at
        // most three seconds for it.
        Settings settings = this.settings;
        // The stop announcement is sent only when that feature is active and eventJob finds a
        // destination.
        if (settings != null && settings.active(Settings.Feature.DISCORD_SERVER_STOP)) {
            DiscordRest.Job job = eventJob(settings,
                    DiscordText.cut(host.text("discord.events.server-stop"),
                            2000));
            if (job != null) {
                Thread last = new Thread(() -> rest.sendNow(job), "VystormChat-discord-stop");
                // As a daemon, a sender that hangs cannot keep the JVM alive once the three-second
                // wait ends.
                last.setDaemon(true);
                last.start();
                try {
                    last.join(3000L);
                } catch (InterruptedException stop) {
                    // The interrupt flag is restored, and shutdown carries on regardless.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // The queue and the gateway are closed whether or not the announcement got out.
        rest.close();
        stopGateway();
    }

    private void stopGateway() {
        DiscordGateway gateway = this.gateway;
        // The field is cleared before the old gateway is stopped, so other threads stop seeing it
        // first. The empty gatewayToken makes the next configure start a new connection, and the
        // reset lastCount tells that connection the player count.
        this.gateway = null;
        gatewayToken = "";
        lastCount = -1;
        if (gateway != null) gateway.stop();
    }

    // --- reporting ------------------------------------------------------------

    /** Everything {@code /vchat discord} shows, with the token already removed. */
    record Status(
            String webhooks,
            String bot,
            TokenSource token,
            int queued,
            long sent,
            long dropped,
            String error
    ) {
    }

    Status status() {
        Settings settings = this.settings;
        List<String> webhooks = new ArrayList<>();
        if (settings != null) {
            for (DiscordConfig.Link link : settings.discord.links.values()) {
                // Lists only mappings that pass the problem checks. A link "global" with a webhook
                // and id 123 shows as "global <-> 123"; without a webhook it shows as "global
                // (bot) <-> 123".
                if (problem(settings, link, settings.channel(link.channel())) != null) continue;
                webhooks.add(link.channel() + (link.hasWebhook() ? "" : " (bot)")
                        + (link.hasDiscordId() ? " <-> " + link.discordId() : ""));
            }
        }
        DiscordGateway gateway = this.gateway;
        // "no token" appears only when there is no gateway, the bot feature is active and the
        // token is empty; otherwise it is the gateway state in lower case, or "off".
        String bot = gateway == null
                ? (settings != null && settings.active(Settings.Feature.DISCORD_BOT)
                        && token.isEmpty() ? "no token" : "off")
                : gateway.state().name().toLowerCase(java.util.Locale.ROOT);

        // The error is taken from the gateway, then the queue, then lastWarning. Stopped routes
        // are put in front of it, and the result is scrubbed.
        String error = gateway == null || gateway.lastError().isEmpty()
                ? rest.lastError() : gateway.lastError();
        if (error.isEmpty()) error = lastWarning;
        String stopped = rest.stoppedRoutes();
        if (!stopped.isEmpty()) error = "Stopped: " + stopped + ". " + error;

        return new Status(String.join(", ", webhooks), bot, tokenSource,
                rest.queued(), rest.sent(), rest.dropped(), scrub(error));
    }

    /**
     * Removes the token and strips URLs out of a message before it is written.
     * The token must disappear even when it turned up inside an error, and a
     * webhook URL has no place in a log line.
     */
    String scrub(String text) {
        if (text == null || text.isEmpty()) return "";
        // URLs are replaced before the token, so a token inside a URL disappears with it. A token
        // found elsewhere becomes "***".
        String out = text.replaceAll("https?://\\S+", "<url>");
        if (!token.isEmpty()) out = out.replace(token, "***");
        return out;
    }

    DiscordRest rest() {
        return rest;
    }

    DiscordGateway gateway() {
        return gateway;
    }

    TokenSource tokenSource() {
        return tokenSource;
    }
}
