/*
 * Decides what happens to each chat attempt and then carries out delivery. prepare runs the mute,
 * state, channel, length, cooldown and slow-mode checks, passes the text through screen, builds
 * showcase, mention and per-viewer reach data, and returns an Outcome. Only the final reserve step
 * takes money and records the Charge in outstanding. A Forward is finished by forwarded and a
 * Deliver by deliver, and each path runs one of the accepted or failed callbacks, which settle the
 * charge and update cooldown and spam history. settings is replaced whole by configure, and
 * per-player maps are concurrent and cleared by forget.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.chat.ChatChannels;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/// Shared chat pipeline: checks, screening, charging and delivery of channel
/// messages.
///
/// The spam guard, word filter and link guard ([#screen]) are also used with
/// other contexts, keyed by the context name.
final class ChatService {

    enum Source { CHAT, COMMAND, CORE_TRADE }

    /// What happened to a chat attempt.
    sealed interface Outcome permits Denied, Forward, Deliver, Ignored { }

    /// Refused. The sender hears why.
    record Denied(String key, Object... placeholders) implements Outcome { }
    /// Hand the accepted text to another plugin's command, which does its own
    /// delivery.
    record Forward(String command, String text, Runnable accepted, Runnable failed)
            implements Outcome { }
    /// We deliver it ourselves.
    record Deliver(Delivery delivery) implements Outcome { }
    /// Empty after normalizing. Not an error, nothing to say.
    record Ignored() implements Outcome { }

    /// Charges that were taken but are not settled yet.
    private final Set<Charge> outstanding = ConcurrentHashMap.newKeySet();

    /// A price taken from a sender for one message. Removing it from
    /// `outstanding` is what makes a refund happen at most once.
    private final class Charge {
        final Player sender;
        /// Frozen at admission: a price must never move under a charge that is
        /// already taken.
        final Money money;
        /**
         * Zero for free or exempt senders. reserve and refund both skip all money handling at
         * zero, so such a charge never enters outstanding.
         */
        final double price;

        Charge(Player sender, Money money, double price) {
            this.sender = sender;
            this.money = money;
            this.price = price;
        }

        /// Refunds on the main thread; free messages have nothing to refund.
        void refund() {
            // now schedules refundOnMain so the money call runs on main. A zero price returns
            // without scheduling, since a free charge was never added to outstanding.
            if (price > 0) plugin.tasks().now(this::refundOnMain);
        }

        /// Refund for callers already on main. Only the caller that removes the
        /// charge from `outstanding` pays back.
        void refundOnMain() {
            // Set.remove returns true only for the first caller, so a second refund, or a refund
            // after completed has already removed the charge, does nothing. A failed money.refund
            // is only logged; the charge is already gone and is not retried.
            if (outstanding.remove(this) && !money.refund(sender, price)) {
                plugin.getLogger().severe("Could not refund " + price + " to "
                    + sender.getUniqueId());
            }
        }
    }

    /// Take the price on the main thread, or turn the attempt away. The charge
    /// is registered in the same step as the withdrawal.
    private Outcome reserve(Charge charge, Channel channel, Outcome outcome) {
        if (charge.price == 0) return outcome;
        // The balance check, the withdrawal and adding to outstanding all happen in one
        // main-thread task, so a paid charge is never missing from the set when a refund looks for
        // it.
        Boolean paid = plugin.onMain(() -> {
            // Either has or withdraw failing leaves outstanding untouched and yields the
            // cost-too-poor denial below.
            if (!charge.money.has(charge.sender, charge.price)
                    || !charge.money.withdraw(charge.sender, charge.price)) return false;
            outstanding.add(charge);
            return true;
        }, null);
        // No result from the main thread: nothing was taken.
        if (paid == null) return new Denied("busy");
        // Example: for a channel costing 5 and a sender holding 3, has fails, paid is false, and
        // the sender gets cost-too-poor with the price formatted by the same Money that would have
        // charged.
        return paid ? outcome : new Denied(
            "cost-too-poor", "price", charge.money.format(charge.price),
            "channel", channel.displayName());
    }

    /// Refunds every charge still outstanding.
    void refundPending() {
        // Each refundOnMain removes its charge before paying, so running this twice, or alongside
        // a late completion, pays each charge back at most once. refundOnMain calls money
        // directly, so this is for callers on the main thread.
        for (Charge charge : outstanding) charge.refundOnMain();
    }

    /// Run a forwarded message's command for the player, then settle it.
    /// `performCommand` returns whether the command was found, not whether the
    /// target plugin then accepted the text; false or a throwing dispatch
    /// refunds.
    void forwarded(Player player, Forward forward) {
        // ok stays false when the player is offline, when performCommand returns false, or when it
        // throws; in the throwing case finally still runs failed before the exception leaves.
        boolean ok = false;
        try {
            // The command line is the command, a space and the screened text: a forward command of
            // pc with text hi performs pc hi.
            ok = player.isOnline()
                && player.performCommand(forward.command() + " " + forward.text());
        } finally {
            if (ok) forward.accepted().run(); else forward.failed().run();
        }
    }

    private final ChatPlugin plugin;

    /**
     * Holds the message history used by screen and accepted; configure hands it settings.spam.
     */
    private final SpamGuard spam = new SpamGuard();
    /**
     * after feeds it every delivered message and forget clears a player's entries.
     */
    final KeywordAlerts keywordAlerts = new KeywordAlerts();

    /// Per-sender, per-channel use timestamps for the cooldowns.
    private final Map<UUID, Map<String, Long>> lastSent = new ConcurrentHashMap<>();

    /**
     * count is how many filter blocks fell in the current burst; latest is the visible text of the
     * most recent one.
     */
    private record Incident(String sender, String latest, int count) { }

    /// Open filter-block incidents, counted until the staff summary goes out.
    private final Map<UUID, Incident> incidents = new ConcurrentHashMap<>();
    /**
     * Sender to channel id to the time of the last nobody-heard hint; only unheardHint reads and
     * writes it.
     */
    private final Map<UUID, Map<String, Long>> unheard = new ConcurrentHashMap<>();

    /**
     * Keyed by the mentioned player, not the sender, so mentions from several senders share one
     * cue cooldown.
     */
    private final Map<UUID, Long> lastMention = new ConcurrentHashMap<>();

    /// Slow mode seconds per channel id, session-only. The `*` entry gates
    /// every channel.
    private final Map<String, Integer> slowMode = new ConcurrentHashMap<>();

    /// Replaced as a whole in `configure`, read from every chat thread. A
    /// message must never see a half-applied reload.
    private volatile Settings settings;

    ChatService(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Must run before prepare or delivery: prepare, cost and writeProblem dereference settings
     * without a null check.
     */
    void configure(Settings settings) {
        this.settings = settings;
        spam.configure(settings.spam);
    }

    Settings settings() {
        return settings;
    }

    Lang lang() {
        return plugin.lang();
    }

    ChatPlugin plugin() {
        return plugin;
    }

    /// Drop every piece of per-player state the pipeline keeps.
    void forget(UUID player) {
        // incidents and latestIncident are not cleared here; their own scheduled tasks remove
        // them.
        spam.forget(player);
        keywordAlerts.forget(player);
        lastSent.remove(player);
        lastMention.remove(player);
        unheard.remove(player);
    }

    /// Set a slow mode; `seconds <= 0` clears it. [SLOW_ALL] gates every channel.
    /// Not persisted.
    void slowMode(String channelId, int seconds) {
        // A null channel id maps to the universal key, so slowMode(null, 10) gates every channel.
        String key = channelId == null ? SLOW_ALL : channelId;
        // Removing instead of storing zero keeps slowModes free of inactive entries.
        if (seconds <= 0) slowMode.remove(key);
        else slowMode.put(key, seconds);
    }

    /// The slow mode currently gating `channelId`, whichever of its own and the
    /// universal setting is larger; zero when nothing is set.
    int slowMode(String channelId) {
        // Reads the volatile field once. Before configure has run (null), stored slow modes still
        // apply.
        Settings tuned = settings;
        if (tuned != null && !tuned.enabled(Settings.Feature.SLOW_MODE)) return 0;
        // Example: with * at 5 and trade at 10, trade waits 10 and other channels 5; a null id
        // only sees the universal value.
        return Math.max(slowMode.getOrDefault(SLOW_ALL, 0),
            channelId == null ? 0 : slowMode.getOrDefault(channelId, 0));
    }

    /// Every active slow mode, channel to seconds, the universal gate under [SLOW_ALL].
    Map<String, Integer> slowModes() {
        // An immutable copy, so callers can iterate it without seeing later changes.
        return Map.copyOf(slowMode);
    }

    static final String SLOW_ALL = "*";

    /// Runs every check for one chat attempt and says what to do with it. The
    /// price is only taken once the attempt is admitted.
    Outcome prepare(Player sender, Channel channel, String input, Source source,
            Collection<? extends Player> candidates) {
        // One settings snapshot for the checks here, though cost and writeProblem read the field
        // again.
        Settings s = settings;
        if (plugin.recoveryRequired()) return new Denied("chat-failed");
        if (!s.enabled(Settings.Feature.CHAT)) return new Denied("feature-off");
        long now = System.currentTimeMillis();
        UUID id = sender.getUniqueId();
        MuteStore.Mute mute = plugin.mutes().active(sender, now);
        if (mute != null) return muted(mute, now);
        PlayerState state = plugin.states().get(id);
        // Not tracked yet: register the sender on the main thread.
        if (state == null) state = plugin.onMain(() -> plugin.states().join(sender), null);
        if (state == null) return new Denied("busy");
        // The focus check comes after registration, so even a sender with no channel gets a
        // PlayerState.
        if (channel == null) return new Denied("choose-focus");
        // Repeats writeProblem's family-link test so this case can name the switch and its label
        // instead of the generic channel-unavailable.
        if (!s.enabled(Settings.Feature.FAMILY_LINKS) && familyLink(channel)) {
            return new Denied("feature-needs", "switch", Settings.Feature.FAMILY_LINKS.path,
                "name", plugin.lang().plain(sender, Settings.Feature.FAMILY_LINKS.label()));
        }
        String problem = writeProblem(channel, state, sender);
        if (problem != null) return new Denied(problem, "channel", channel.displayName());
        // Input of only spaces or control characters cleans to empty and is Ignored without any
        // message.
        String text = clean(input);
        if (text.isEmpty()) return new Ignored();
        // Length counts UTF-16 chars after cleaning but before spam rewriting and emoji expansion.
        if (text.length() > s.maxLength) return new Denied("too-long", "max", s.maxLength);
        if (!sender.hasPermission("vystormchat.bypass.cooldown")) {
            // The stricter of channel cooldown and slow mode wins. Example: cooldown 3, slow mode
            // 10, last send 4 s ago: wait is 10 and 6 s remain.
            int wait = Math.max(channel.cooldownSeconds(), slowMode(channel.id()));
            // lastSent only gains an entry when accepted runs, so a denied, refunded or
            // undelivered message starts no cooldown.
            Long last = lastSent.getOrDefault(id, Map.of()).get(channel.id());
            if (wait > 0 && last != null && now - last < wait * 1000L) {
                // Say "slow mode" when the slow mode is what sets the wait.
                String key = slowMode(channel.id()) >= wait && slowMode(channel.id()) > 0
                    ? "slow-mode-wait" : "cooldown";
                return new Denied(key, "time", Durations.format(wait * 1000L - (now - last)));
            }
        }
        // Starts empty, so without the formatting feature every style is treated as plain text.
        // screen may clear this set when it rewrites formatted text.
        Set<PlayerText.Style> styles = EnumSet.noneOf(PlayerText.Style.class);
        if (s.enabled(Settings.Feature.PLAYER_FORMATTING)) {
            styles.addAll(PlayerText.Style.of(sender::hasPermission));
        }
        Object screened = screen(sender, text, styles, channel.id(), id.toString());
        if (screened instanceof Denied denied) return denied;
        // Anything screen returns that is not a Denied is the screened String.
        text = (String) screened;
        // Emojis are applied after screening, so the spam guard, filter and link guard never see
        // expanded emoji text.
        if (s.emojisEnabled && sender.hasPermission("vystormchat.emoji")) {
            text = Emojis.apply(text, s.emojis);
        }
        boolean linksAllowed = sender.hasPermission("vystormchat.links");
        // A forwarded channel gets no showcases and no Discord route, since the other command
        // delivers the text.
        boolean forward = !channel.forwardCommand().isEmpty();
        // Tokens are matched against a lowercased copy; the tokens themselves are used as stored.
        String lower = text.toLowerCase(Locale.ROOT);
        boolean item = !forward && s.showcaseEnabled && containsAny(lower, s.itemTokens)
            && sender.hasPermission("vystormchat.showcase.item");
        boolean inventory = !forward && s.showcaseEnabled && containsAny(lower, s.inventoryTokens)
            && sender.hasPermission("vystormchat.showcase.inventory");
        boolean position = !forward && s.showcaseEnabled && containsAny(lower, s.positionTokens)
            && sender.hasPermission("vystormchat.showcase.position");
        DiscordBridge bridge = plugin.discord();
        String destination = !forward && bridge != null ? bridge.outboundRoute(channel) : null;
        // A Discord route needs a loaded profile that is not in recovery. When firstDiscordPost is
        // true, this message is refused with discord-outbound.
        if (destination != null) {
            Profile profile = plugin.profiles().cached(id);
            if (profile == null || profile.recovery) return new Denied("busy");
            if (profile.firstDiscordPost(channel.id(), destination)) {
                return new Denied("discord-outbound");
            }
        }
        Money money = plugin.hooks().money();
        // Without an economy a paid channel is closed unless free fallback is on or the sender may
        // bypass cost; with free fallback, cost below comes out zero because money is null.
        if (channel.cost() > 0.0 && money == null && s.enabled(Settings.Feature.PAID_CHANNELS)
                && !s.enabled(Settings.Feature.FREE_FALLBACK)
                && !sender.hasPermission("vystormchat.bypass.cost")) {
            return new Denied("channel-unavailable");
        }
        double cost = cost(channel, sender, money);
        // The main-thread snapshot is taken only when some showcase token matched and is
        // permitted; NONE needs no hop.
        Showcase.Snapshot snapshot = !item && !inventory && !position
            ? Showcase.Snapshot.NONE
            : plugin.onMain(() -> plugin.showcase().take(sender, item, inventory, position), null);
        if (snapshot == null) return new Denied("busy");
        // original is the cleaned input before spam rewriting, filtering and emojis; accepted
        // feeds this to the spam history.
        String original = clean(input);
        // Spam history and the cooldown are recorded only on success, timed at that moment, not at
        // preparation.
        Runnable accepted = () -> {
            accepted(sender, id.toString(), channel.id(), original);
            lastSent.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>())
                .put(channel.id(), System.currentTimeMillis());
        };
        Charge charge = new Charge(sender, money, cost);
        // completed drops the charge from outstanding first, so a later refund of the same charge
        // finds it gone and pays nothing.
        Runnable completed = () -> {
            outstanding.remove(charge);
            accepted.run();
        };
        // Forwarding ends here: mentions, reach and tabs are not computed.
        if (forward) {
            return reserve(charge, channel,
                new Forward(channel.forwardCommand(), text, completed, charge::refund));
        }
        // Mentions are searched in the visible text, so names inside formatting markup are not
        // matched.
        String plain = PlayerText.plain(text, styles);
        List<Mentions.Hit> hits = s.mentionsEnabled && sender.hasPermission("vystormchat.mention")
            ? Mentions.find(plain, plugin.states().names(), s.mentionsPlainNames,
                sender.hasPermission("vystormchat.mention.everyone"))
            : List.of();
        Map<UUID, Visibility.Reach> reach = new HashMap<>();
        // Ignore-exempt senders pass viewers' ignore lists, but a viewer whose profile is in
        // recovery is still treated as ignoring.
        boolean exempt = sender.hasPermission("vystormchat.ignore.exempt");
        // Candidates without a PlayerState are skipped. A missing profile is never ignoring or
        // spying.
        for (Player viewer : candidates) {
            PlayerState viewerState = plugin.states().get(viewer.getUniqueId());
            if (viewerState == null) continue;
            Profile profile = plugin.profiles().cached(viewer.getUniqueId());
            boolean listening = listens(s, profile, channel);
            boolean ignoring = profile != null && profile.recovery
                || !exempt && s.ignoreEnabled && profile != null && profile.ignores(id);
            boolean spying = s.enabled(Settings.Feature.SOCIAL_SPY) && profile != null
                && profile.spy() && viewer.hasPermission("vystormchat.spy");
            Visibility.Reach result = Visibility.reach(channel, state, viewerState,
                viewer::hasPermission, listening, ignoring, spying);
            // Only viewers with some reach are stored, so reach's keys are the full recipient list
            // used by deliver and after.
            if (result != Visibility.Reach.NONE) reach.put(viewer.getUniqueId(), result);
        }
        // The sender always sees their own line.
        reach.put(id, Visibility.Reach.NORMAL);
        // Set.copyOf keeps screen's or later changes to the mutable style set out of the Delivery.
        Delivery created = new Delivery(this, sender, state, channel, text, plain,
            Set.copyOf(styles), linksAllowed, snapshot, hits, reach);
        ChatTabs tabs = plugin.tabs();
        // Only NORMAL viewers other than the sender can be tab-hidden; whether the viewer is
        // mentioned is passed to hides.
        if (tabs != null && tabs.active() && tabs.filter) {
            Set<String> keys = tabs.keys(channel);
            Set<UUID> hidden = new HashSet<>();
            for (Map.Entry<UUID, Visibility.Reach> entry : reach.entrySet()) {
                if (entry.getValue() == Visibility.Reach.NORMAL && !entry.getKey().equals(id)
                        && tabs.hides(entry.getKey(), keys, false, created.mentions(entry.getKey()))) {
                    hidden.add(entry.getKey());
                }
            }
            // deliver skips these ids, but after still takes them from reach as mention targets.
            created.tabHidden = Set.copyOf(hidden);
        }
        // If reserve then denies payment, the Deliver is never returned and neither callback runs.
        created.accepted = completed;
        created.failed = charge::refund;
        return reserve(charge, channel, new Deliver(created));
    }

    /// Spam guard, word filter and link guard for one message. Returns the
    /// text to use, or a [Denied].
    Object screen(Player sender, String text, Set<PlayerText.Style> styles, String context,
            String spamKey) {
        // Called with other contexts and spam keys too. The context msg marks private messages,
        // whose blocked lines are logged only when PM_LOG is active.
        Settings s = settings;
        if (!sender.hasPermission("vystormchat.bypass.spam")) {
            SpamGuard.Result result = spam.inspect(spamKey, context, text,
                System.currentTimeMillis());
            // The denial key is spam- followed by the verdict's enum name in lower case, with the
            // wait as time.
            if (result.blocked()) {
                if (!context.equals("msg") || s.active(Settings.Feature.PM_LOG)) {
                    plugin.chatLog().log("blocked:spam",
                        sender.getName() + " (" + context + "): " + text);
                }
                return new Denied("spam-" + result.verdict().name().toLowerCase(Locale.ROOT),
                    "time", Durations.format(result.waitMillis()));
            }
            // The spam guard may rewrite the text; every later step works on its result.
            text = result.text();
        }
        // An empty filter skips this block entirely.
        if (!sender.hasPermission("vystormchat.bypass.filter") && !s.filter.empty()) {
            // Check both the raw text and what the formatting leaves visible.
            String plainNow = PlayerText.plain(text, styles);
            WordFilter.Result raw = s.filter.apply(text);
            // When formatting changes nothing, the raw result is reused instead of filtering
            // twice.
            WordFilter.Result shown = plainNow.equals(text) ? raw : s.filter.apply(plainNow);
            if (raw.matched() || shown.matched()) {
                if (!context.equals("msg") || s.active(Settings.Feature.PM_LOG)) {
                    plugin.chatLog().log("filter", sender.getName() + " (" + context + "): " + text);
                }
                if (s.filterAction == Settings.FilterAction.BLOCK) {
                    // The staff notice carries the visible text, not the raw markup.
                    if (s.notifyStaffOnBlock) blocked(sender, plainNow);
                    return new Denied("filter-blocked");
                }
                // When the visible text matched and differs from the raw text, its censored form
                // is used and styles are cleared so no markup is applied to it; every other match
                // case keeps the raw text's censored form.
                if (shown.matched() && !plainNow.equals(text)) {
                    text = shown.text();
                    styles.clear();
                } else {
                    text = raw.text();
                }
            }
        }
        if (s.enabled(Settings.Feature.LINKS) && !sender.hasPermission("vystormchat.links")) {
            // A non-null result means a link needed censoring.
            String censored = Links.censor(text, s.allowedDomains, s.linkReplacement);
            if (censored != null) {
                if (s.linkAction == Settings.FilterAction.BLOCK) return new Denied("link-blocked");
                text = censored;
            }
        }
        return text;
    }

    /// The price this sender pays for this channel; zero when free or exempt.
    double cost(Channel channel, Player sender, Money money) {
        // Example: a channel costing 2.5 with an economy, PAID_CHANNELS on and no bypass returns
        // 2.5; a missing economy, the feature off or the bypass permission returns 0.0, which
        // reserve treats as free.
        return channel.cost() > 0.0 && money != null
            && settings.enabled(Settings.Feature.PAID_CHANNELS)
            && !sender.hasPermission("vystormchat.bypass.cost") ? channel.cost() : 0.0;
    }

    /// The language key explaining why the sender may not write here, or null.
    String writeProblem(Channel channel, PlayerState state, Player sender) {
        // && binds tighter than ||: unavailable for a family-link channel with the feature off, or
        // when channel choice is off and the channel is leavable and not auto-joined.
        if (!settings.enabled(Settings.Feature.FAMILY_LINKS) && familyLink(channel)
                || !settings.enabled(Settings.Feature.CHANNEL_CHOICE) && channel.leavable()
                && !channel.autoJoin()) {
            return "channel-unavailable";
        }
        // The state check comes after the feature checks, so a disabled channel reads as
        // unavailable even without state.
        if (state == null) return "busy";
        return Visibility.writeProblem(channel, state, sender::hasPermission);
    }

    /// Channels that need the family-links feature: group and region scopes and
    /// forwarded channels.
    static boolean familyLink(Channel channel) {
        return channel.scope().group() || channel.scope() == Channel.Scope.REGION
            || !channel.forwardCommand().isEmpty();
    }

    static boolean listens(Settings s, Profile profile, Channel channel) {
        // With channel choice off, everyone hears exactly the channels they cannot leave or are
        // auto-joined to, whatever the profile says; with it on, a missing profile hears
        // everything.
        if (!s.enabled(Settings.Feature.CHANNEL_CHOICE)) return !channel.leavable() || channel.autoJoin();
        return profile == null || profile.listening(channel);
    }

    /// Feeds an accepted message to the spam guard's history.
    void accepted(Player sender, String key, String context, String input) {
        // Senders who bypass spam checks leave no history, matching screen's bypass.
        if (!sender.hasPermission("vystormchat.bypass.spam")) {
            spam.accepted(key, context, spam.transform(input), System.currentTimeMillis());
        }
    }

    /**
     * Plain substring match: a token ab matches cab. An empty token set never matches.
     */
    static boolean containsAny(String lower, Set<String> tokens) {
        for (String token : tokens) {
            if (lower.contains(token)) return true;
        }
        return false;
    }

    /// Drops control characters and surrounding whitespace; null becomes empty.
    static String clean(String input) {
        if (input == null) return "";
        StringBuilder out = new StringBuilder(input.length());
        // Works on code points so surrogate pairs stay intact; tabs and newlines are ISO controls
        // and are removed, not turned into spaces.
        input.codePoints().filter(cp -> !Character.isISOControl(cp))
            .forEach(out::appendCodePoint);
        // Example: two spaces, hi and a newline clean to hi.
        return out.toString().strip();
    }

    /// The denial shown to a muted sender.
    Denied muted(MuteStore.Mute mute, long now) {
        // A blank reason shows as a dash so the placeholder never renders empty.
        String reason = mute.reason().isBlank() ? "-" : mute.reason();
        // Permanent mutes get no time placeholder; timed ones show what is left from now.
        return mute.permanent()
            ? new Denied("muted-permanent", "reason", reason)
            : new Denied("muted", "time", Durations.format(mute.remaining(now)),
                "reason", reason);
    }

    // delivery

    /// Put an accepted message in front of its audience and, by settings, the
    /// console.
    void deliver(Delivery delivery) {
        // The console copy follows settings.consoleLog; callers use the two-argument form to
        // override it.
        deliver(delivery, settings.consoleLog);
    }

    void deliver(Delivery delivery, boolean console) {
        // Turns true on the first real send to a player or the console; reach ids of players now
        // offline send nothing.
        boolean delivered = false;
        try {
            for (UUID id : delivery.reach.keySet()) {
                if (delivery.tabHidden.contains(id)) continue;
                Player player = Bukkit.getPlayer(id);
                if (player != null) {
                    plugin.core().compat().platform().sendMessage(
                        player, delivery.render(player));
                    delivered = true;
                }
            }
            if (console) {
                plugin.core().compat().platform().sendMessage(
                    Bukkit.getConsoleSender(), delivery.render(Bukkit.getConsoleSender()));
                delivered = true;
            }
        } catch (RuntimeException | LinkageError failure) {
            delivery.failed.run();
            throw failure;
        }
        // Only a line that reached someone counts as sent.
        if (delivered) after(delivery);
        else delivery.failed.run();
    }

    /**
     * accepted runs first, settling the charge and starting the cooldown, before logging, counts,
     * alerts, history, bubbles and Discord; mention cues and the nobody-heard hint are scheduled
     * for later main-thread runs.
     */
    void after(Delivery delivery) {
        delivery.accepted.run();
        Settings s = settings;
        // The chat log records the visible text, not the formatted text.
        plugin.chatLog().log(delivery.channel.id(),
            delivery.sender.getName() + ": " + delivery.plain);
        MessageCounts counts = plugin.messageCounts();
        if (counts != null && s.enabled(Settings.Feature.RANKINGS)) {
            counts.count(delivery.sender.getUniqueId(), delivery.sender.getName(),
                delivery.channel);
        }
        keywordAlerts.after(plugin, delivery);
        plugin.recordHistory(delivery);
        if (plugin.bubbles() != null) plugin.bubbles().after(delivery);
        DiscordBridge discord = plugin.discord();
        if (discord != null) {
            discord.chat(delivery.channel, delivery.sender.getUniqueId(),
                delivery.sender.getName(), delivery.discordText());
        }
        UUID sender = delivery.sender.getUniqueId();
        // Collect the mentioned players here, play their cues on the main thread.
        if (!delivery.hits.isEmpty()) {
            // now is captured here, so the mention cooldown is measured from delivery time, not
            // from when the main-thread task runs.
            long now = System.currentTimeMillis();
            List<UUID> targets = new ArrayList<>();
            // Targets come from reach, so a mentioned player who cannot see the message gets no
            // cue.
            for (UUID id : delivery.reach.keySet()) {
                if (!delivery.mentions(id)) continue;
                targets.add(id);
            }
            if (!targets.isEmpty()) {
                plugin.tasks().now(() -> {
                    for (UUID id : targets) {
                        Player target = Bukkit.getPlayer(id);
                        if (target == null) continue;
                        Profile profile = plugin.profiles().cached(id);
                        Long last = lastMention.get(id);
                        // Per target: with a 5000 ms cooldown, a second mention 3 s later from
                        // anyone plays nothing and does not move the timer.
                        if (last != null && now - last < s.mentionCooldownMillis) continue;
                        // Stamped even when the profile turns off both sound and bar, so the
                        // cooldown still runs.
                        lastMention.put(id, now);
                        // A missing profile gets the sound, and the bar when mentionActionBar is
                        // on.
                        if (profile == null || profile.mentionSound())
                            play(plugin.core().compat().platform(), target, s.mentionSound,
                                s.mentionVolume, s.mentionPitch);
                        if (s.mentionActionBar && (profile == null || profile.mentionBar()))
                            lang().actionBar(target, "mentioned-by",
                                "player", delivery.sender.getName(),
                                "channel", delivery.channel.label(lang(), lang().language(target)));
                    }
                });
            }
        }
        // The sender shouted into a room with nobody able to hear.
        if (s.notifyNobodyHeard && delivery.channel.scope() != Channel.Scope.GLOBAL
            && delivery.channel.scope() != Channel.Scope.NETWORK
            && unheardHint(sender, delivery.channel.id(), delivery.listeners().isEmpty(),
            System.currentTimeMillis())) {
            // Hop, and confirm the sender has not quit meanwhile.
            plugin.tasks().later(1, () -> {
                if (!delivery.sender.isOnline()) return;
                // The channel label is built in the sender's language when the hint is sent.
                lang().send(delivery.sender, "nobody-heard",
                    "channel", delivery.channel.label(
                        lang(), lang().language(delivery.sender)));
            });
        }
    }

    /// Once per channel per minute while the room stays empty; a message that
    /// is heard resets it.
    boolean unheardHint(UUID sender, String channelId, boolean empty, long now) {
        // The per-sender map is created on first use and doubles as the lock, so the check and the
        // stamp happen together for one sender.
        Map<String, Long> channels =
            unheard.computeIfAbsent(sender, ignored -> new ConcurrentHashMap<>());
        synchronized (channels) {
            // A heard message clears the entry, so the next empty room hints again at once.
            if (!empty) {
                channels.remove(channelId);
                return false;
            }
            Long previous = channels.get(channelId);
            // Example: hint at 0 s; empty again at 30 s returns false; empty at 61 s returns true
            // and restamps.
            if (previous != null && now - previous < 60_000) return false;
            channels.put(channelId, now);
            return true;
        }
    }

    /// Play a sound cue; a missing or blank sound plays nothing.
    static void play(PlatformCompatInterface platform, Player player, String sound, float volume,
        float pitch) {
        if (sound == null || sound.isBlank()) return;
        try {
            // The key is lowercased before Key.key parses it.
            platform.playSound(player, Sound.sound(
                Key.key(sound.toLowerCase(Locale.ROOT)), Sound.Source.PLAYER, volume, pitch));
        } catch (RuntimeException ignored) {
            // A bad sound key must never lose the message that played it
        }
    }

    /// Client-side tab metadata; a feature the running API does not offer is the
    /// line without it.
    Component clientTab(Channel channel, Component line) {
        // Off when client tabs are disabled or the channel's tab is none; otherwise the name is
        // uppercased and looked up as a ChatChannels.Channel constant.
        if (!settings.clientTabs || channel.clientTab().equals("none")) return line;
        try {
            return plugin.core().message().channels()
                .tag(ChatChannels.Channel.valueOf(
                    channel.clientTab().toUpperCase(Locale.ROOT)), line);
        } catch (RuntimeException unsupported) {
            // An unknown name makes valueOf throw IllegalArgumentException, which lands here too,
            // so the line goes out untagged.
            return line;
        }
    }

    /// A location chip from the core, or a plain text stand-in when the core
    /// cannot build one.
    Component position(Location location) {
        try {
            return plugin.core().message().chat().location(location);
        } catch (RuntimeException unavailable) {
            return Component.text("[" + location.getWorld().getName() + " "
                + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ() + "]", NamedTextColor.AQUA);
        }
    }

    /// The sender's hover card in the viewer's language; the click line only
    /// shows where the name starts a private message.
    Component hoverCard(String language, PlayerState state, boolean pm) {
        Lang lang=lang();
        List<Component> lines = new ArrayList<>();
        // Fields render in the configured order. Unknown names and fields with no value add no
        // line, so the card has no blank rows.
        for (String field : settings.hoverCard) { switch (field) {
            case "name" -> lines.add(lang.component(language, "hover-card.name", "name",
                state.displayName(), "player", state.name()));
            case "rank" -> {
                if (!state.group().isEmpty()) lines.add(lang.component(
                    language, "hover-card.rank", "rank", state.group()));
            }
            case "world" -> {
                if (state.worldName() != null) lines.add(lang.component(
                    language, "hover-card.world", "world", state.worldName()));
            }
            case "playtime" -> lines.add(lang.component(language, "hover-card.playtime",
                "time", Durations.playtime(state.playTicks())));
            case "party" -> {
                if (state.partyName() != null) lines.add(lang.component(
                    language, "hover-card.party", "party", state.partyName()));
            }
            case "city" -> {
                if (state.cityName() != null) lines.add(lang.component(
                    language, "hover-card.city", "city", state.cityName()));
            }
            case "faction" -> {
                if (state.factionName() != null) lines.add(lang.component(
                    language, "hover-card.faction", "faction", state.factionName()));
            }
            case "click" -> {
                if (pm) lines.add(lang.component(
                    language, "hover-card.click", "player", state.name()));
            }
            default -> {}
        } }
        // An empty field list gives an empty component.
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    // support

    private void blocked(Player sender, String message) {
        // Reached from screen when the filter action is BLOCK and staff notices are on.
        UUID id = sender.getUniqueId();
        // The incident command works at once; staff get one summary per burst.
        latestIncident.put(id, new Incident(sender.getName(), message, 1));
        // compute counts atomically. Only the call that opens a burst, with count 1, schedules the
        // summary; later blocks in the burst only raise the count.
        Incident incident = incidents.compute(id, (ignored, open) -> new Incident(
            sender.getName(), message, open == null ? 1 : open.count() + 1));
        if (incident.count() != 1) return;
        // 100 ticks after the first block the incident is closed and summarized; a block after
        // that opens a new burst.
        plugin.tasks().later(100, () -> {
            Incident closed = incidents.remove(id);
            if (closed == null) return;
            // Captured so the cleanup below can tell whether a newer block has since replaced this
            // entry.
            Incident latest = latestIncident.get(id);
            notifyStaff("filter-summary", "player", closed.sender(),
                "count", closed.count(), "command", "/vchat incident " + id);
            // 1200 ticks later the entry is dropped only if it is still this same object; a newer
            // block keeps its own entry.
            plugin.tasks().later(1_200, () -> latestIncident.computeIfPresent(
                id, (ignoredKey, old) -> old == latest ? null : old));
        });
    }

    /**
     * Last blocked message per player, kept for the incident command after the burst summary is
     * sent.
     */
    private final Map<UUID, Incident> latestIncident = new ConcurrentHashMap<>();

    /**
     * Viewers without the notify permission get no reply at all; an entry that has been dropped
     * answers panel.stale.
     */
    void incident(CommandSender viewer, UUID id) {
        if (!viewer.hasPermission("vystormchat.notify")) return;
        Incident latest = latestIncident.get(id);
        if (latest == null) {
            lang().send(viewer, "panel.stale");
            return;
        }
        lang().send(viewer, "staff-filter-blocked",
            "player", latest.sender(), "message", latest.latest());
    }

    /// Sends a message to every player with the notify permission and to the
    /// console, on the main thread.
    void notifyStaff(String key, Object... placeholders) {
        // The console always receives the message as well, with the same placeholders.
        plugin.tasks().now(() -> {
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission("vystormchat.notify")) lang().send(staff, key, placeholders);
            }
            lang().send(Bukkit.getConsoleSender(), key, placeholders);
        });
    }
}
