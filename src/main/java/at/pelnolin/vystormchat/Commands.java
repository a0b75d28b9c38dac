/*
 * Declares the plugin's chat commands as CommandSpec data and holds the handlers those specs call.
 * specs builds the fixed roots from base, inserts a private-message root under whichever short
 * names no other plugin owns, and adds /discord only when that name is free. Each node is wrapped
 * by gate so it hides while its feature is switched off, which is why many handlers also call
 * plugin.refuse or needs to answer a sender who reaches them anyway. One Commands instance is
 * shared by all handlers and suggestion lambdas; it reads settings, profiles and mutes fresh from
 * the plugin on every call and passes the real work to the plugin, its menu, messages, tabs and
 * Discord bridge.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandContext;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Builds the command tree: each command is declared as data
 * (name, aliases, permission, args, subcommands, executor).
 */
final class Commands {
    /**
     * Every handler and suggestion dereferences this without a null check, so a null plugin is
     * only usable for building specs, where gate and the default taken test guard against it.
     */
    private final ChatPlugin plugin;

    Commands(ChatPlugin plugin) {
        this.plugin = plugin;
    }
    private Lang lang() { return plugin.lang(); }

    /**
     * A name counts as taken when anything at all is already registered under it in the server's
     * command map. With a null plugin nothing is taken, so every short name and /discord are kept.
     */
    static List<CommandSpec> specs(ChatPlugin plugin) {
        return specs(plugin, name -> plugin != null
                && plugin.core().compat().platform().getCommandMap().getCommand(name) != null);
    }

    static List<CommandSpec> specs(ChatPlugin plugin, Predicate<String> taken) {
        Commands c = new Commands(plugin);
        // Copied into an ArrayList because the List.of result from base is unmodifiable and the
        // message root and /discord are added afterwards.
        List<CommandSpec> specs = new ArrayList<>(base(plugin, c));
        // Short private-message roots; names another plugin already owns are skipped.
        String[] shortNames = availableAliases(taken, "msg", "tell", "w", "whisper", "m", "pm", "dm");
        // The first free name becomes the root and the rest its aliases; e.g. with msg and tell
        // taken, w is the root and whisper, m, pm and dm are aliases. When all seven are taken no
        // root is added and private messages stay reachable through /vchat msg.
        if (shortNames.length > 0) {
            CommandSpec.Builder root = CommandSpec.command(shortNames[0])
                    .lang("commands.msg")
                    .aliases(Arrays.copyOfRange(shortNames, 1, shortNames.length));
            c.message(root);
            // Index 2 places the message root after vchat and channel and before reply, which
            // relies on the fixed order of the list returned by base.
            specs.add(2, root.build());
        }
        // /discord is added last and only when the name is free; otherwise a log line records the
        // skip, but only when there is a plugin to log through.
        if (!taken.test("discord")) {
            specs.add(gate(CommandSpec.command("discord"), plugin, Settings.Feature.DISCORD_INVITE)
                    .permission("vystormchat.use").executes(c::discordInvite).build());
        } else if (plugin != null) {
            plugin.getLogger().info("/discord belongs to another plugin; Vystorm Chat's invite command is left out.");
        }
        return specs;
    }

    /**
     * Returns ten roots in a fixed order: vchat, channel, reply, ignore, unignore, socialspy,
     * mute, unmute, clearchat, slowmode. The insert position used in specs depends on this order,
     * so adding or moving a root here shifts where the message root lands.
     */
    private static List<CommandSpec> base(ChatPlugin plugin, Commands c) {
        return List.of(gate(CommandSpec.command("vchat"), plugin, Settings.Feature.CHAT)
                        .permission("vystormchat.use").aliases("chatmenu")
                        .executes(ctx -> {
                            CommandSender sender = ctx.sender();
                            // A player gets the chat menu unless the menu feature is off. Console,
                            // or a player whose menu is off, falls through to the chat refusal
                            // check and then to help page 1 for the label actually typed.
                            if (sender instanceof Player p && !plugin.off(Settings.Feature.CHAT_MENU)) {
                                plugin.menu().open(p);
                            } else {
                                if (plugin.refuse(ctx.sender(), Settings.Feature.CHAT)) return;
                                ctx.registration().help(ctx.sender(), ctx.label(), 1);
                            }
                        })
                        .sub("menu", s -> gate(s, plugin, Settings.Feature.CHAT_MENU).playerOnly().executes(ctx -> plugin.menu().open(ctx.player())))
                        .sub("ui", s -> s.visibleWhen(() -> plugin != null && plugin.service() != null
                                        && plugin.service().settings() != null && !plugin.off(Settings.Feature.CHAT_HISTORY))
                                .playerOnly().executes(ctx -> {
                                    // Unlike gate, which leaves a node visible while the service
                                    // or settings are not yet loaded, the ui test hides it until
                                    // both exist. The handler still re-checks history, and a false
                                    // result from openPanel is answered with history.unavailable.
                                    if (plugin.refuse(ctx.player(), Settings.Feature.CHAT_HISTORY)) return;
                                    if (!plugin.openPanel(ctx.player(), "history", "")) ctx.reply("history.unavailable");
                                }))
                        .sub("tab", s -> s.visibleWhen(() -> plugin != null && plugin.tabs() != null && plugin.tabs().active())
                                .playerOnly().arg(Arg.word("tab"))
                                .executes(ctx -> plugin.tabs().select(ctx.player(), ctx.get("tab"))))
                        .sub("tabs", s -> s.visibleWhen(() -> plugin != null && plugin.tabs() != null && plugin.tabs().active())
                                .playerOnly().executes(ctx -> {
                                    // Visibility only checks that tabs exist and are active; the
                                    // feature switch for tabs is checked here at run time.
                                    if (plugin.refuse(ctx.player(), Settings.Feature.CHAT_TABS)) return;
                                    plugin.tabs().sendLine(ctx.player());
                                }))
                        .sub("incident", s -> s.permission("vystormchat.notify")
                                .arg(Arg.word("id"))
                                .executes(ctx -> {
                                    // A hand-typed or mangled id makes UUID.fromString throw
                                    // IllegalArgumentException, which is answered as a stale panel
                                    // rather than surfacing as a command error.
                                    try {
                                        plugin.service().incident(ctx.sender(), UUID.fromString(ctx.get("id")));
                                    } catch (IllegalArgumentException invalid) {
                                        ctx.reply("panel.stale");
                                    }
                                }))
                        .sub("inventory", s -> gate(s, plugin, Settings.Feature.SHOWCASE).playerOnly()
                                .arg(Arg.word("id")).executes(ctx -> {
                                    if (plugin.refuse(ctx.player(), Settings.Feature.SHOWCASE)) return;
                                    // An unparsable id and an id with nothing stored get the same
                                    // showcase-expired answer, so both cases look alike to the
                                    // player.
                                    UUID id;
                                    try { id = UUID.fromString(ctx.get("id")); }
                                    catch (IllegalArgumentException invalid) { ctx.reply("showcase-expired"); return; }
                                    if (plugin.showcase().stored(id) == null) ctx.reply("showcase-expired");
                                    else plugin.showcase().open(ctx.player(), id);
                                }))
                        .sub("report", s -> gate(s, plugin, Settings.Feature.REPORTS).playerOnly().arg(Arg.playerName("player"))
                                .arg(Arg.greedy("reason"))
                                .executes(ctx -> plugin.reports().submit(ctx.player(), ctx.get("player"), ctx.get("reason"))))
                        .sub("reports", s -> gate(s, plugin, Settings.Feature.REPORTS)
                                .playerOnly().permission("vystormchat.moderate")
                                .executes(ctx -> plugin.reports().list(ctx.player(), 0)))
                        .sub("mutes", s -> gate(s, plugin, Settings.Feature.MUTES).permission("vystormchat.mute")
                                .executes(ctx -> {
                                    // Players get the mutes menu; console gets the plain text
                                    // listing from listMutes.
                                    CommandSender sender = ctx.sender();
                                    if (sender instanceof Player p) plugin.menu().mutes(p);
                                    else c.listMutes(ctx.sender());
                                }))
                        .sub("announcements", s -> gate(s, plugin, Settings.Feature.ANNOUNCEMENTS)
                                .permission("vystormchat.announce").playerOnly()
                                .executes(ctx -> plugin.announcements().open(ctx.player())))
                        .sub("moderation", s -> gate(s, plugin, Settings.Feature.CHAT_MENU)
                                .aliases("mod").permission("vystormchat.moderate").playerOnly()
                                .executes(ctx -> plugin.menu().moderation(ctx.player())))
                        .sub("emojis", s -> gate(s, plugin, Settings.Feature.EMOJIS).executes(ctx -> {
                            // Even with the feature visible, the list is refused as emojis-off
                            // when emojis are disabled in settings, the emoji map is empty, or the
                            // sender lacks vystormchat.emoji.
                            if (plugin.refuse(ctx.sender(), Settings.Feature.EMOJIS)) return;
                            Settings settings = plugin.service().settings();
                            if (!settings.emojisEnabled || settings.emojis.isEmpty()
                                    || !ctx.sender().hasPermission("vystormchat.emoji")) {
                                ctx.reply("emojis-off");
                                return;
                            }
                            // Entries are separated by two spaces with none before the first, in
                            // the map's iteration order; e.g. codes smile and heart give ":smile:
                            // S  :heart: H".
                            StringBuilder list = new StringBuilder();
                            settings.emojis.forEach((code, symbol) -> list
                                    .append(list.isEmpty() ? "" : "  ").append(":").append(code).append(": ").append(symbol));
                            ctx.reply("emojis-list", "list", list.toString());
                        }))
                        .sub("keywords", s -> gate(s, plugin, Settings.Feature.KEYWORDS)
                                .permission("vystormchat.keywords").playerOnly().executes(c::listKeywords)
                                .sub("add", a -> a.arg(Arg.greedy("phrase")).executes(c::addKeyword))
                                .sub("test", a -> a.arg(Arg.greedy("message")).executes(c::testKeyword))
                                .sub("remove", a -> a.arg(Arg.greedy("phrase")
                                        .suggests((ctx, prefix) -> plugin.profiles().get(ctx.player().getUniqueId()).keywords()))
                                        .executes(ctx -> reply(ctx, Keywords.remove(plugin, ctx.player().getUniqueId(), ctx.get("phrase")))))
                                .sub("pause", a -> a.executes(ctx -> c.keywordState(ctx, false)))
                                .sub("resume", a -> a.executes(ctx -> c.keywordState(ctx, true))))
                        .sub("msg", c::message)
                        .sub("replylock", s -> gate(s, plugin, Settings.Feature.PRIVATE_MESSAGES)
                                .permission("vystormchat.msg").playerOnly()
                                .executes(ctx -> plugin.messages().toggleReplyLock(ctx.player())))
                        .sub("discord", s -> s.permission("vystormchat.admin").executes(c::discordStatus)
                                .sub("status", a -> a.executes(c::discordStatus))
                                .sub("test", a -> a.arg(Arg.word("channel")
                                                .suggests((ctx, prefix) -> c.discordChannels()))
                                        .executes(c::discordTest)))
                        .sub("reload", s -> s.permission("vystormchat.admin").executes(ctx -> {
                            // Reload runs first so the reply reflects the new state: a recorded
                            // config problem is reported against config.yml, otherwise the
                            // reloaded channel count and hook summary are shown.
                            plugin.reload();
                            if (plugin.configProblem() != null)
                                ctx.reply("config-broken", "file", "config.yml", "problem", plugin.configProblem());
                            else ctx.reply("reloaded", "channels", plugin.service().settings().channels.size(),
                                    "hooks", plugin.hooks().summary());
                        }))
                        .build(),
                // `/ch global <message>`
                gate(CommandSpec.command("channel"), plugin, Settings.Feature.CHAT).permission("vystormchat.use")
                        .aliases("ch", "channels")
                        .playerOnly()
                        .arg(Arg.word("channel").optional().suggests((ctx, prefix) -> c.channels(ctx.sender())))
                        .arg(Arg.greedy("message").optional())
                        .executes(c::channel)
                        .sub("list", s -> s.executes(ctx -> c.listChannels(ctx.player())))
                        .sub("join", s -> gate(s, plugin, Settings.Feature.CHANNEL_CHOICE).aliases("show")
                                .arg(Arg.word("channel")
                                        .suggests((ctx, prefix) -> c.listenChannels(ctx.player(), true)))
                                .executes(ctx -> c.listen(ctx, true)))
                        .sub("leave", s -> gate(s, plugin, Settings.Feature.CHANNEL_CHOICE).aliases("hide")
                                .arg(Arg.word("channel")
                                        .suggests((ctx, prefix) -> c.listenChannels(ctx.player(), false)))
                                .executes(ctx -> c.listen(ctx, false)))
                        .build(),
                gate(CommandSpec.command("reply"), plugin, Settings.Feature.PRIVATE_MESSAGES)
                        .permission("vystormchat.msg").aliases("r").playerOnly()
                        .arg(Arg.greedy("message"))
                        .executes(ctx -> plugin.messages().reply(ctx.player(), ctx.get("message")))
                        .build(),
                gate(CommandSpec.command("ignore"), plugin, Settings.Feature.IGNORE).permission("vystormchat.ignore").playerOnly()
                        .arg(Arg.word("player").optional().suggests((ctx, prefix) -> c.players(ctx.sender())))
                        .executes(ctx -> {
                            // The player argument is optional and arrives as null when omitted,
                            // which opens the ignored-players menu instead of ignoring anyone.
                            String name = ctx.get("player");
                            if (name == null) plugin.menu().ignored(ctx.player());
                            else plugin.ignoreCommand(ctx.player(), name, true);
                        })
                        .sub("list", s -> s.executes(ctx -> c.listIgnored(ctx.player())))
                        .build(),
                gate(CommandSpec.command("unignore"), plugin, Settings.Feature.IGNORE).permission("vystormchat.ignore").playerOnly()
                        .arg(Arg.word("player").optional()
                                .suggests((ctx, prefix) -> plugin.profiles().get(ctx.player().getUniqueId()).ignored.stream()
                                        .map(id -> ChatMenu.name(id)).sorted(String.CASE_INSENSITIVE_ORDER).toList()))
                        .executes(ctx -> {
                            // Same shape as ignore, with false telling ignoreCommand to remove the
                            // entry rather than add it.
                            String name = ctx.get("player");
                            if (name == null) plugin.menu().ignored(ctx.player());
                            else plugin.ignoreCommand(ctx.player(), name, false);
                        })
                        .build(),
                gate(CommandSpec.command("socialspy"), plugin, Settings.Feature.SOCIAL_SPY).permission("vystormchat.spy")
                        .aliases("spy").playerOnly()
                        .executes(ctx -> plugin.toggleSpy(ctx.player()))
                        .build(),
                gate(CommandSpec.command("mute"), plugin, Settings.Feature.MUTES).permission("vystormchat.mute")
                        .arg(Arg.word("player").optional()
                                .suggests((ctx, prefix) -> c.players(ctx.sender())))
                        .arg(Arg.greedy("time-reason").optional()
                                .suggests(List.of("10m", "30m", "1h", "1d", "7d", "perm")))
                        .executes(c::mute)
                        .build(),
                // Falls back to the mute list, so a player unknown to the server
                // can still be unmuted by the name the list shows.
                gate(CommandSpec.command("unmute"), plugin, Settings.Feature.MUTES).permission("vystormchat.mute")
                        .arg(Arg.playerName("player").suggests((ctx, prefix) -> plugin.mutes()
                                .list(System.currentTimeMillis()).stream()
                                .map(MuteStore.Mute::name).toList()))
                        .executes(ctx -> {
                            // Refusal is checked before any lookup so a disabled feature never
                            // reveals whether a name is known.
                            if (plugin.refuse(ctx.sender(), Settings.Feature.MUTES)) return;
                            String name = ctx.get("player");
                            // plugin.offline is tried first; only if it yields null is the active
                            // mute list searched.
                            OfflinePlayer target = plugin.offline(name);
                            // The match is case-insensitive and the first hit wins; its stored
                            // player id is turned into an OfflinePlayer, so the unmute works from
                            // the list entry alone.
                            if (target == null) target = plugin.mutes()
                                    .list(System.currentTimeMillis()).stream()
                                    .filter(m -> m.name().equalsIgnoreCase(name)).findFirst()
                                    .map(m -> Bukkit.getOfflinePlayer(m.player())).orElse(null);
                            // Only reached when neither the server lookup nor the mute list knows
                            // the name; the reply echoes the name as typed.
                            if (target == null) throw ctx.fail("player-unknown", "player", ctx.get("player"));
                            plugin.unmute(ctx.sender(), target);
                        })
                        .build(),
                // The confirmed form is a literal subcommand.
                gate(CommandSpec.command("clearchat"), plugin, Settings.Feature.CLEAR_CHAT)
                        .permission("vystormchat.clearchat")
                        .aliases("cc", "chatclear")
                        .executes(ctx -> c.clear(ctx, false))
                        .sub("confirm", s -> s.executes(ctx -> c.clear(ctx, true)))
                        .build(),
                // /slowmode [seconds|off] [channel] — console-capable too
                gate(CommandSpec.command("slowmode"), plugin, Settings.Feature.SLOW_MODE).permission("vystormchat.slowmode")
                        .aliases("slow")
                        .arg(Arg.word("seconds").optional()
                                .suggests((ctx, prefix) -> List.of(
                                        ctx.valueName("off"), "3", "5", "10", "30", "60")))
                        .arg(Arg.word("channel").optional()
                                .suggests((ctx, prefix) -> new ArrayList<>(plugin.service().settings().channels.keySet())))
                        .executes(c::slowMode)
                        .build()
        );
    }

    /**
     * Hides the node only when settings are loaded and the feature is off; while the service or
     * its settings are null the node stays visible. With a null plugin the node is returned
     * untouched. This controls visibility only and does not refuse execution.
     */
    static CommandSpec.Builder gate(CommandSpec.Builder node, ChatPlugin plugin, Settings.Feature feature) {
        if (plugin == null) return node;
        return node.visibleWhen(() -> plugin.service() == null || plugin.service().settings() == null
                || !plugin.off(feature));
    }

    /**
     * Keeps the given order and drops taken names; e.g. with only msg taken the result is tell, w,
     * whisper, m, pm, dm, and with all taken it is an empty array.
     */
    static String[] availableAliases(Predicate<String> taken, String... aliases) {
        return Arrays.stream(aliases)
                .filter(name -> !taken.test(name))
                .toArray(String[]::new);
    }

    /**
     * Configures a node in place instead of building it, so the same setup serves both the /vchat
     * msg subcommand and the short root added in specs. Suggestions come from players, which
     * leaves out the sender and anyone they cannot see.
     */
    private void message(CommandSpec.Builder node) {
        gate(node, plugin, Settings.Feature.PRIVATE_MESSAGES).permission("vystormchat.msg")
                .arg(Arg.playerName("player")
                        .suggests((ctx, prefix) -> players(ctx.sender())))
                .arg(Arg.greedy("message"))
                .executes(ctx -> plugin.messages().send(ctx.sender(),
                        ctx.get("player"), ctx.get("message")));
    }

    /**
     * Refusal comes first. A player always goes through the menu's clear confirmation; any other
     * sender clears only through the confirm subcommand and otherwise gets the clear-confirm
     * prompt.
     */
    private void clear(CommandContext ctx, boolean confirmed) {
        if (plugin.refuse(ctx.sender(), Settings.Feature.CLEAR_CHAT)) return;
        if (ctx.sender() instanceof Player p) plugin.menu().confirmClear(p, () -> {});
        else if (confirmed) plugin.clearChat(ctx.sender());
        else ctx.reply("clear-confirm");
    }

    /**
     * Completion for join and leave. A group-scoped channel is kept only when the player's state
     * finds a group for that scope; every kept channel must be leavable, readable, and in the
     * opposite listening state, so join offers hidden channels and leave offers heard ones.
     */
    private List<String> listenChannels(Player player, boolean join) {
        Profile profile = plugin.profiles().get(player.getUniqueId());
        PlayerState state = plugin.states().get(player.getUniqueId());
        return plugin.service().settings().channels.values().stream()
                .filter(c -> !c.scope().group() || state != null && state.groupOf(c.scope()) != null)
                .filter(c -> c.leavable()
                        && c.readable(player::hasPermission)
                        && profile.listening(c) != join)
                .map(Channel::id).toList();
    }

    /**
     * Sends two lines: the keywords with count and configured limit, then one status that is
     * disabled when keywords are off server-wide and otherwise active or paused by the player's
     * alert setting.
     */
    private void listKeywords(CommandContext ctx) {
        if (plugin.refuse(ctx.sender(), Settings.Feature.KEYWORDS)) return;
        Profile profile = plugin.profiles().get(ctx.player().getUniqueId());
        ctx.reply("keywords-list",
                "list", String.join(", ", profile.keywords()),
                "count", profile.keywords().size(),
                "limit", plugin.service().settings().keywordLimit);
        ctx.reply(!plugin.service().settings().keywordsEnabled ? "keywords-disabled"
                : profile.keywordAlerts() ? "keywords-active" : "keywords-paused");
    }

    /**
     * Keywords.add decides the outcome; the returned Reply's key and placeholders go straight to
     * ctx.reply through the shared reply helper.
     */
    private void addKeyword(CommandContext ctx) {
        reply(ctx, Keywords.add(plugin, ctx.player().getUniqueId(), ctx.get("phrase")));
    }

    /**
     * true resumes alerts and false pauses them, matching how the resume and pause nodes call
     * this.
     */
    private void keywordState(CommandContext ctx, boolean enabled) {
        if (plugin.refuse(ctx.sender(), Settings.Feature.KEYWORDS)) return;
        reply(ctx, Keywords.state(plugin, ctx.player().getUniqueId(), enabled));
    }

    /**
     * The whole greedy message is handed to Keywords.test, which returns the reply to show.
     */
    private void testKeyword(CommandContext ctx) {
        reply(ctx, Keywords.test(plugin, ctx.player().getUniqueId(), ctx.get("message")));
    }

    /**
     * Bridges a Keywords.Reply to ctx.reply so every keyword path answers in one form.
     */
    private static void reply(CommandContext ctx, Keywords.Reply reply) {
        ctx.reply(reply.key(), reply.placeholders());
    }

    // Tells the sender which switch a feature still needs; false when nothing is missing.
    private boolean needs(CommandContext ctx, Settings.Feature feature) {
        // A disabled feature reports itself; otherwise settings.missing names another switch it
        // still depends on, or null. The reply carries the switch's config path and its label
        // localized for the sender.
        Settings settings = plugin.service().settings();
        Settings.Feature missing = !settings.enabled(feature) ? feature : settings.missing(feature);
        if (missing == null) return false;
        ctx.reply("feature-needs", "switch", missing.path,
                "name", lang().plain(ctx.sender(), missing.label()));
        return true;
    }

    // /vchat discord status — switches, channels, token state, queue.
    private void discordStatus(CommandContext ctx) {
        // With no bridge both switches read off and the rest is skipped. Otherwise webhooks come
        // from settings and bot state from the bridge status, then channels, token source, queue
        // counts and last error follow, with "-" standing in for empty values.
        DiscordBridge bridge = plugin.discord();
        Settings settings = plugin.service().settings();
        CommandSender s = ctx.sender();
        ctx.reply("discord.status-header");
        String on = lang().plain(s, "discord.word-on");
        String off = lang().plain(s, "discord.word-off");
        if (bridge == null) {
            ctx.reply("discord.status-switches", "webhooks", off, "bot", off);
            return;
        }
        DiscordBridge.Status status = bridge.status();
        ctx.reply("discord.status-switches",
                "webhooks", settings.active(Settings.Feature.DISCORD) ? on : off,
                "bot", status.bot());
        ctx.reply("discord.status-channels",
                "channels", status.webhooks().isEmpty() ? "-" : status.webhooks());
        // The key is discord.token- plus the lower-cased enum constant name; Locale.ROOT keeps
        // that independent of the server locale, e.g. avoiding a dotless i under a Turkish
        // default.
        ctx.reply("discord.status-token", "source",
                lang().plain(s, "discord.token-" + status.token().name().toLowerCase(Locale.ROOT)));
        ctx.reply("discord.status-queue",
                "queued", status.queued(), "sent", status.sent(), "dropped", status.dropped());
        ctx.reply("discord.status-error",
                "error", status.error().isEmpty() ? "-" : status.error());
        // Ends with a hint naming the switch to turn on whenever webhooks are inactive.
        if (!settings.active(Settings.Feature.DISCORD)) needs(ctx, Settings.Feature.DISCORD);
    }

    // /vchat discord test <channel>
    private void discordTest(CommandContext ctx) {
        // needs stops the test when Discord is off or still missing a switch. A null result from
        // bridge.test means the test was queued; any other string is used as the reply key, and a
        // missing bridge maps to discord.test-failed.
        if (needs(ctx, Settings.Feature.DISCORD)) return;
        DiscordBridge bridge = plugin.discord();
        String refusal = bridge == null
                ? "discord.test-failed"
                : bridge.test(ctx.get("channel"), ctx.sender().getName());
        if (refusal == null) ctx.reply("discord.test-queued", "channel", ctx.get("channel"));
        else ctx.reply(refusal, "channel", ctx.get("channel"));
    }

    /**
     * Completion for the test channel: the keys of the configured Discord links, copied into a new
     * list.
     */
    private List<String> discordChannels() {
        return new ArrayList<>(plugin.service().settings().discord.links.keySet());
    }

    // /discord — the configured invite, or a calm answer that there is none.
    private void discordInvite(CommandContext ctx) {
        if (needs(ctx, Settings.Feature.DISCORD_INVITE)) return;
        String link = plugin.service().settings().discord.invite;
        if (link.isEmpty() || !link.startsWith("https://")) {
            // Only https links are offered as clickable invites.
            ctx.reply("discord.invite-missing");
            return;
        }
        // The line opens the link on click and shows a hover naming the URL; it goes through the
        // platform's sendMessage because it is a component, not a language key.
        Component line = lang().component(ctx.sender(), "discord.invite", "link", link)
                .clickEvent(ClickEvent.openUrl(link))
                .hoverEvent(HoverEvent.showText(
                        lang().component(ctx.sender(), "link-hover", "url", link)));
        plugin.core().compat().platform().sendMessage(ctx.sender(), line);
    }

    /**
     * With no channel argument the chat menu opens. A name is matched as a channel id first, then
     * against each channel's aliases in lower case; if several channels share an alias, the last
     * one iterated wins. Without a message the channel becomes the focus; with one, the message is
     * sent there as a command-sourced message.
     */
    private void channel(CommandContext ctx) {
        Player player = ctx.player();
        if (plugin.refuse(player, Settings.Feature.CHAT)) return;
        String name = ctx.get("channel");
        if (name == null) {
            plugin.menu().open(player);
            return;
        }
        Settings settings = plugin.service().settings();
        Channel channel = settings.channel(name);
        if (channel == null) for (Channel c : settings.channels.values()) {
            if (c.aliases().contains(name.toLowerCase(Locale.ROOT))) channel = c;
        }
        if (channel == null)
            throw ctx.fail("channel-unknown", "channel", name);
        String message = ctx.get("message");
        if (message == null) plugin.focus(player, channel);
        else plugin.sendTo(player, channel, message, ChatService.Source.COMMAND);
    }

    /**
     * Only exact channel ids are accepted here, not aliases; an unknown name fails with
     * channel-unknown.
     */
    private void listen(CommandContext ctx, boolean on) {
        Channel channel = plugin.service().settings().channel(ctx.get("channel"));
        if (channel == null) throw ctx.fail("channel-unknown", "channel", ctx.get("channel"));
        plugin.listen(ctx.player(), channel, on);
    }

    /**
     * Suggests every channel the sender can either read or write, in settings order.
     */
    private List<String> channels(CommandSender sender) {
        List<String> out = new ArrayList<>();
        for (Channel channel : plugin.service().settings().channels.values())
            if (channel.readable(sender::hasPermission)
                    || channel.writable(sender::hasPermission)) out.add(channel.id());
        return out;
    }

    /**
     * Lists each channel the player can read or write. Its state is focus for the focused channel,
     * otherwise listening or hidden from the profile, and a channel without a quick prefix shows
     * "-".
     */
    private void listChannels(Player player) {
        if (plugin.refuse(player, Settings.Feature.CHAT)) return;
        lang().send(player, "channel-list-header");
        Channel focus = plugin.focus(player);
        Profile profile = plugin.profiles().get(player.getUniqueId());
        for (Channel channel : plugin.service().settings().channels.values()) {
            if (!channel.readable(player::hasPermission)
                    && !channel.writable(player::hasPermission)) continue;
            String state = channel.equals(focus) ? "channel-list-focus"
                    : profile.listening(channel) ? "channel-list-listening" : "channel-list-hidden";
            Component line = lang().component(player, "channel-list-entry",
                    "channel", channel.label(lang(), lang().language(player)),
                    "state", lang().component(player, state),
                    "prefix", channel.quickPrefix().isEmpty() ? "-" : channel.quickPrefix());
            // clickable entries: the click runs /channel <id>
            if (channel.writable(player::hasPermission)) {
                // Read-only channels are listed without the click and hover, so only channels the
                // player can write to offer the /channel shortcut.
                line = line.clickEvent(ClickEvent.runCommand("/channel " + channel.id()))
                        .hoverEvent(HoverEvent.showText(lang().component(player, "channel-list-hover",
                                "channel", channel.label(lang(), lang().language(player)))));
            }
            plugin.core().compat().platform().sendMessage(player, line);
        }
    }

    /**
     * Discord ignores are listed as discord:<id> and players by ChatMenu.name, then all are sorted
     * case-insensitively; e.g. discord:42, Alex and bob come out as Alex, bob, discord:42.
     */
    private void listIgnored(Player player) {
        if (plugin.refuse(player, Settings.Feature.IGNORE)) return;
        Profile profile = plugin.profiles().get(player.getUniqueId());
        if (profile.ignored.isEmpty() && profile.ignoredDiscord.isEmpty()) {
            lang().send(player, "ignore-list-empty");
            return;
        }
        List<String> names = new ArrayList<>();
        for (String id : profile.ignoredDiscord) names.add("discord:" + id);
        for (UUID id : profile.ignored) names.add(ChatMenu.name(id));
        names.sort(String.CASE_INSENSITIVE_ORDER);
        lang().send(player, "ignore-list", "players", String.join(", ", names));
    }

    /**
     * One timestamp serves both the list query and every remaining time, so entries agree with
     * each other. Permanent mutes show the localized permanent word and blank reasons show "-".
     */
    private void listMutes(CommandSender sender) {
        if (plugin.refuse(sender, Settings.Feature.MUTES)) return;
        long now = System.currentTimeMillis();
        List<MuteStore.Mute> mutes = plugin.mutes().list(now);
        lang().send(sender, "mute-list-header", "count", mutes.size());
        for (MuteStore.Mute m : mutes)
            lang().send(sender, "mute-list-entry",
                    "player", m.name(),
                    "time", m.permanent() ? lang().plain(sender, "permanent") : Durations.format(m.remaining(now)),
                    "reason", m.reason().isBlank() ? "-" : m.reason(),
                    "by", m.by());
    }

    /**
     * With no player argument, players get the mutes menu and console gets the list. An unknown
     * name fails before the time is read.
     */
    private void mute(CommandContext ctx) {
        CommandSender sender = ctx.sender();
        if (plugin.refuse(sender, Settings.Feature.MUTES)) return;
        String name = ctx.get("player");
        if (name == null) {
            if (sender instanceof Player p) plugin.menu().mutes(p);
            else listMutes(sender);
            return;
        }
        OfflinePlayer target = plugin.offline(name);
        if (target == null) throw ctx.fail("player-unknown", "player", name);
        // The greedy rest is split on runs of spaces: the first word is the time, the rest the
        // reason; e.g. "1h spam in chat" gives a one-hour time and the reason "spam in chat".
        String[] rest = ctx.optional("time-reason").map(s -> s.split(" +")).orElse(new String[0]);
        // NO_TIME marks an absent time so it shares the refusal branch with any negative result from
        // Durations.muteTime.
        long millis = rest.length == 0 ? Durations.NO_TIME : Durations.muteTime(rest[0]);
        if (millis < 0) {
            // A missing or unreadable time is refused.
            lang().send(sender, "mute-time-required");
            return;
        }
        // copyOfRange from 1 is valid because rest has at least one element after the check; a
        // lone time word gives an empty reason.
        String reason = String.join(" ", Arrays.copyOfRange(rest, 1, rest.length)).trim();
        plugin.mute(sender, target, millis, reason);
    }

    /**
     * With no arguments it reports the global value from slowMode(null), off when zero or less,
     * followed by the usage line.
     */
    private void slowMode(CommandContext ctx) {
        CommandSender sender = ctx.sender();
        String input = ctx.get("seconds");
        if (input == null) {
            int seconds = plugin.service().slowMode(null);
            lang().send(sender, seconds > 0 ? "slow-mode-status" : "slow-mode-status-off",
                    "time", Durations.format(seconds * 1000L));
            lang().send(sender, "usage-slowmode");
            return;
        }
        int seconds;
        // The off keyword, checked through ctx.keyword, or a literal 0 turns slow mode off without
        // any range check.
        if (ctx.keyword(input, "off") != null || input.equals("0")) seconds = 0;
        else {
            // A plain integer means seconds; anything else a duration.
            long millis = (input.chars().allMatch(Character::isDigit) && input.length() <= 5)
                    ? Long.parseLong(input) * 1000 : Durations.parse(input);
            if (millis <= 0 || millis > 3_600_000L)
                throw ctx.fail("slow-invalid");
            seconds = (int) (millis / 1000);
        }
        // Stays null when no channel is named; a named channel must match an exact id or the
        // command fails.
        Channel channel = null;
        String name = ctx.get("channel");
        if (name != null) {
            channel = plugin.service().settings().channel(name);
            if (channel == null)
                throw ctx.fail("channel-unknown", "channel", name);
        }
        plugin.slowMode(sender, channel, seconds);
    }

    /**
     * Console gets every online player. A player's list leaves out themself and anyone they cannot
     * see, so hidden players are not revealed through completion.
     */
    private List<String> players(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (sender instanceof Player self && (player.equals(self) || !self.canSee(player))) continue;
            names.add(player.getName());
        }
        return names;
    }
}
