/*
 * Sends private messages between players and the console, and keeps per-player reply, conversation
 * and privacy-notice state. The by-name and reply entry points resolve a target and then hand over
 * to the sender-to-receiver send. That method checks feature, self, length, mute, ignore and
 * acceptance rules, and screens the text. It then shows each side a formatted line, records and
 * logs the message, updates reply targets, and notifies social-spy staff. The conversation map
 * decides whether the receiver hears a sound, and the privacy map makes the logging and spy notice
 * appear only when its state changes. All state is kept in plain HashMaps and dropped per player
 * by forget.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.lang.Lang;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

final class PrivateMessages {

    /**
     * Stands for the console sender wherever a UUID is needed, in reply targets and conversation
     * keys.
     */
    static final UUID CONSOLE = new UUID(0, 0);

    private final ChatPlugin plugin;

    private final ReplyTargets replies = new ReplyTargets();

    PrivateMessages(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * For each participant, the time of the last exchange with each peer; both directions are
     * written on every message, so either key order gives the last time the pair spoke.
     */
    private final Map<UUID, Map<UUID, Long>> conversations = new HashMap<>();

    /**
     * The privacy flags last announced to each player, so the notice repeats only when logging or
     * spy settings change.
     */
    private final Map<UUID, Integer> privacy = new HashMap<>();

    /**
     * Drops the player from every structure, including the peer maps of others, so nothing keeps a
     * reference to them.
     */
    void forget(UUID player) {
        replies.forget(player);
        conversations.remove(player);
        conversations.values().forEach(peers -> peers.remove(player));
        privacy.remove(player);
    }

    private void privacyNotice(CommandSender sender, Settings settings) {
        if (!(sender instanceof Player player)) {
            return;
        }
        // bit 1: messages are logged, bit 2: social spy is enabled
        int flags = (settings.active(Settings.Feature.PM_LOG) ? 1 : 0)
                | (settings.enabled(Settings.Feature.SOCIAL_SPY) ? 2 : 0);
        // Stores the new flags before comparing; e.g. a player last told 1 (logged only) who now
        // sees spy enabled gets 3, which differs, so both notices are sent again.
        Integer previous = privacy.put(player.getUniqueId(), flags);
        if (previous != null && previous == flags) {
            return;
        }
        if ((flags & 1) != 0) {
            plugin.lang().send(player, "pm-recorded");
        }
        if ((flags & 2) != 0) {
            plugin.lang().send(player, "pm-staff");
        }
    }

    UUID partner(UUID player) {
        return replies.partner(player);
    }

    boolean locked(UUID id) {
        return replies.locked(id);
    }

    /**
     * Acts as a toggle: if a lock was removed the player is told it is off. Otherwise it locks
     * onto the current reply partner, which must be the console or an online player the sender can
     * see, or may see through vystormchat.seehidden.
     */
    void toggleReplyLock(Player player) {
        if (plugin.refuse(player, Settings.Feature.PRIVATE_MESSAGES)) {
            return;
        }
        UUID id = player.getUniqueId();
        if (replies.unlock(id)) {
            plugin.lang().send(player, "reply-lock-off");
            return;
        }
        UUID partner = replies.partner(id);
        if (partner == null) {
            plugin.lang().send(player, "reply-nobody");
            return;
        }
        Player target = partner.equals(CONSOLE) ? null : Bukkit.getPlayer(partner);
        if (!partner.equals(CONSOLE) && (target == null
                || (!player.canSee(target) && !player.hasPermission("vystormchat.seehidden")))) {
            plugin.lang().send(player, "reply-offline");
            return;
        }
        replies.lock(id);
        plugin.lang().send(player, "reply-lock-on",
                "player", target == null ? "Console" : target.getName());
    }

    /**
     * Prefers an exact name match and only then falls back to Bukkit's looser name lookup. Players
     * the sender cannot see count as not found unless the sender holds vystormchat.seehidden;
     * non-player senders see everyone.
     */
    static Player find(CommandSender sender, String name) {
        Player exact = Bukkit.getPlayerExact(name);
        Player found = exact != null ? exact : Bukkit.getPlayer(name);
        if (found == null) {
            return null;
        }
        if (sender instanceof Player player
                && !player.canSee(found) && !player.hasPermission("vystormchat.seehidden")) {
            return null;
        }
        return found;
    }

    void send(CommandSender from, String targetName, String text) {
        if (plugin.refuse(from, Settings.Feature.PRIVATE_MESSAGES)) {
            return;
        }
        Lang lang = plugin.lang();
        Player target = find(from, targetName);
        // A player can message the console by name only when the console is already their reply
        // partner; otherwise "Console" is looked up like any player name.
        if (target == null && from instanceof Player player
                && targetName.equalsIgnoreCase("Console")
                && CONSOLE.equals(replies.partner(player.getUniqueId()))) {
            send(from, Bukkit.getConsoleSender(), text);
            return;
        }
        if (target == null) {
            lang.send(from, "player-not-found", "player", targetName);
            return;
        }
        send(from, target, text);
    }

    void reply(Player from, String text) {
        reply(from, replies.partner(from.getUniqueId()), text);
    }

    /**
     * The partner must be the console or an online player the sender can see; a missing partner
     * and an unseen one give different messages.
     */
    void reply(Player from, UUID partner, String text) {
        if (plugin.refuse(from, Settings.Feature.PRIVATE_MESSAGES)) {
            return;
        }
        Lang lang = plugin.lang();
        if (partner == null) {
            lang.send(from, "reply-nobody");
            return;
        }
        if (partner.equals(CONSOLE)) {
            send(from, Bukkit.getConsoleSender(), text);
            return;
        }
        Player target = Bukkit.getPlayer(partner);
        if (target == null
                || (!from.canSee(target) && !from.hasPermission("vystormchat.seehidden"))) {
            lang.send(from, "reply-offline");
            return;
        }
        send(from, target, text);
    }

    /**
     * Rejections all return before anything is shown or recorded. Console senders skip mute,
     * ignore and screening, and keep links and no styles.
     */
    void send(CommandSender from, CommandSender to, String input) {
        if (plugin.refuse(from, Settings.Feature.PRIVATE_MESSAGES)) {
            return;
        }
        Lang lang = plugin.lang();
        Settings s = plugin.service().settings();

        // Compares by identity and also by UUID, since two Player objects may stand for the same
        // player.
        if (from == to || (from instanceof Player fromPlayer && to instanceof Player toPlayer
                && fromPlayer.getUniqueId().equals(toPlayer.getUniqueId()))) {
            lang.send(from, "msg-self");
            return;
        }

        String text = ChatService.clean(input);
        if (text.isEmpty()) {
            lang.send(from, "usage-msg");
            return;
        }
        if (text.length() > s.maxLength) {
            lang.send(from, "too-long", "max", s.maxLength);
            return;
        }

        Set<PlayerText.Style> styles = EnumSet.noneOf(PlayerText.Style.class);
        boolean linksAllowed = true;

        if (from instanceof Player sender) {
            privacyNotice(sender, s);
            long now = System.currentTimeMillis();
            MuteStore.Mute mute = plugin.mutes().active(sender, now);
            // Muted players may still write to the console, but to no one else.
            if (mute != null && !(to instanceof ConsoleCommandSender)) {
                ChatService.Denied denied = plugin.service().muted(mute, now);
                lang.send(sender, denied.key(), denied.placeholders());
                return;
            }
            if (to instanceof Player target) {
                boolean ignoreLists = !plugin.off(Settings.Feature.IGNORE);
                Profile own = plugin.profiles().cached(sender.getUniqueId());
                if (ignoreLists && own != null && own.ignores(target.getUniqueId())) {
                    lang.send(sender, "msg-you-ignore", "player", target.getName());
                    return;
                }
                Profile theirs = plugin.profiles().cached(target.getUniqueId());
                boolean bypass = sender.hasPermission("vystormchat.msg.bypass");
                // A receiver in recovery never accepts messages; otherwise bypass holders always
                // get through, and others are refused if the receiver blocks messages or ignores
                // them without vystormchat.ignore.exempt on the sender.
                if (theirs != null && (theirs.recovery || (!bypass && (!theirs.allowMessages()
                        || (ignoreLists && theirs.ignores(sender.getUniqueId())
                                && !sender.hasPermission("vystormchat.ignore.exempt")))))) {
                    lang.send(sender, "msg-not-accepted", "player", target.getName());
                    return;
                }
            }
            if (s.enabled(Settings.Feature.PLAYER_FORMATTING)) {
                styles.addAll(PlayerText.Style.of(sender::hasPermission));
            }
            // Returns either a Denied or the screened string; the key built from sender and
            // receiver name is the same one passed to accepted below.
            Object screened = plugin.service().screen(sender, text, styles, "msg",
                    sender.getUniqueId() + ":msg:" + to.getName());
            if (screened instanceof ChatService.Denied denied) {
                lang.send(sender, denied.key(), denied.placeholders());
                return;
            }
            text = (String) screened;
            if (s.emojisEnabled && sender.hasPermission("vystormchat.emoji")) {
                text = Emojis.apply(text, s.emojis);
            }
            linksAllowed = sender.hasPermission("vystormchat.links");
        }

        String plain = PlayerText.plain(text, styles);
        Component body = body(text, styles, linksAllowed, s);
        // Sender and receiver each get their own line, formatted with pmTo and pmFrom
        // respectively, naming the other side.
        showPrivateLine(from, to, s.pmTo, body, s, plain);
        showPrivateLine(to, from, s.pmFrom, body, s, plain);
        plugin.recordPrivate(from, to, plain);

        UUID fromId = id(from);
        UUID toId = id(to);

        // Reports the cleaned but unscreened input, not the screened and emoji-replaced text.
        if (from instanceof Player sender) {
            plugin.service().accepted(sender, fromId + ":msg:" + to.getName(), "msg",
                    ChatService.clean(input));
        }

        replies.delivered(fromId, toId);

        // Sent after delivery so a player receiving a message also learns of logging and spy; it
        // does nothing for the console.
        privacyNotice(to, s);

        // The sound plays only for player receivers at the start of a conversation and only if
        // their profile allows it; a missing profile counts as allowed.
        boolean newConversation = beginConversation(fromId, toId, System.currentTimeMillis());
        if (to instanceof Player target && newConversation) {
            Profile profile = plugin.profiles().cached(target.getUniqueId());
            if (profile == null || profile.messageSound()) {
                ChatService.play(plugin.core().compat().platform(), target,
                        s.pmSound, s.pmVolume, s.pmPitch);
            }
        }
        Component spy = Formats.render(s.pmSpy, null,
                Placeholder.unparsed("sender", from.getName()),
                Placeholder.unparsed("receiver", to.getName()),
                Placeholder.component("message", body));
        // Spies must be online, hold vystormchat.spy, have spying switched on in a cached profile
        // and not be one of the two parties.
        if (s.enabled(Settings.Feature.SOCIAL_SPY)) {
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff == from || staff == to || !staff.hasPermission("vystormchat.spy")) {
                    continue;
                }
                Profile profile = plugin.profiles().cached(staff.getUniqueId());
                if (profile != null && profile.spy()) {
                    plugin.core().compat().platform().sendMessage(staff, spy);
                }
            }
        }
        if (s.active(Settings.Feature.PM_LOG)) {
            plugin.chatLog().log("msg", from.getName() + " -> " + to.getName() + ": " + plain);
        }
    }

    /**
     * Returns true when the pair has no earlier exchange or it is at least 60 seconds old. E.g. A
     * to B at 0 gives true; B to A at 30000 finds 0 and gives false; A to B at 100000 finds 30000,
     * a gap of 70000, and gives true.
     */
    boolean beginConversation(UUID from, UUID to, long now) {
        Long previous = conversations.computeIfAbsent(to, id -> new HashMap<>()).put(from, now);
        conversations.computeIfAbsent(from, id -> new HashMap<>()).put(to, now);
        return previous == null || now - previous >= 60_000L;
    }

    /**
     * Builds one side's line in the viewer's language. With tabs decorating for a player viewer,
     * the body becomes copyable and, if line icons are on, a clickable icon prefixes the line to
     * write back to the other party.
     */
    private void showPrivateLine(CommandSender viewer, CommandSender other,
            String format, Component body, Settings s, String plain) {
        // Falls back to the literal word when the language has no pm-me text for this viewer.
        String me = Objects.requireNonNullElse(
                plugin.lang().plain(viewer, "pm-me"), "me");
        ChatTabs tabs = plugin.tabs();
        boolean decorate = tabs != null && tabs.decorates() && viewer instanceof Player;
        Component message = localizedBody(body, viewer, s);
        if (decorate) {
            message = tabs.copyable(plugin.lang().language(viewer), message, plain);
        }
        Component line = Formats.render(localizeMe(format), null,
                Placeholder.unparsed("pm_me", me),
                Placeholder.component("name", name(viewer, other)),
                Placeholder.component("message", message));
        if (decorate && tabs.lineIcons) {
            line = Component.text()
                    .append(Component.text(tabs.pmIcon() + " ",
                            ChatTabs.PM_COLOUR)
                            .clickEvent(ChatTabs.writeTo(other.getName()))
                            .hoverEvent(HoverEvent.showText(plugin.lang().component(viewer,
                                    "tabs.hover-private", "player", other.getName()))))
                    .append(line)
                    .build();
        }
        plugin.core().compat().platform().sendMessage(viewer, line);
    }

    private Component localizedBody(Component body, CommandSender to, Settings s) {
        // Only the default replacement text is swapped for the viewer's localized link-removed
        // component; a custom replacement is shown as configured.
        if (!s.linkReplacement.equals("[link removed]")) {
            return body;
        }
        return body.replaceText(b -> b.matchLiteral("[link removed]")
                .replacement(plugin.lang().component(to, "link-removed")));
    }

    /**
     * Only the two default formats get their literal "me" turned into the pm_me placeholder;
     * custom formats are used unchanged.
     */
    private static String localizeMe(String format) {
        if (!format.equals("<gray>[<white>me</white> <dark_gray>\u2192</dark_gray> <name>]</gray> <white><message>")
                && !format.equals("<gray>[<name> <dark_gray>\u2192</dark_gray> <white>me</white>]</gray> <white><message>")) {
            return format;
        }
        return format.replace(">me<", "><pm_me><");
    }

    private static UUID id(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : CONSOLE;
    }

    /**
     * The console's name stays plain text; player names get a hover and a click that writes to
     * them through tabs when line actions are on, or else suggests the msg command.
     */
    private Component name(CommandSender viewer, CommandSender named) {
        Component name = Component.text(named.getName());
        if (!(named instanceof Player)) {
            return name;
        }
        ChatTabs tabs = plugin.tabs();
        ClickEvent click = tabs != null && tabs.decorates() && tabs.lineActions
                ? ChatTabs.writeTo(named.getName())
                : ClickEvent.suggestCommand("/vchat msg " + named.getName() + " ");
        return name.hoverEvent(HoverEvent.showText(
                plugin.lang().component(viewer, "msg-name-hover",
                        "player", named.getName())))
                .clickEvent(click);
    }

    /**
     * Links become clickable only while the LINKS feature is on; without the vystormchat.links
     * permission, only links whose domain is allowed by allowedDomains are turned into links.
     */
    private Component body(String text, Set<PlayerText.Style> styles,
            boolean linksAllowed, Settings s) {
        Component body = PlayerText.parse(text, styles);
        if (!s.enabled(Settings.Feature.LINKS)) {
            return body;
        }
        return body.replaceText(TextReplacementConfig.builder()
                .match(Links.LINK)
                .replacement((match, builder) -> {
                    String link = Links.trimTrailing(match.group(1));
                    // Returning the builder untouched leaves the matched text as it was, not
                    // linked.
                    if (!linksAllowed && !Links.allowed(link, s.allowedDomains)) {
                        return builder;
                    }
                    Component clickable = Formats.render(s.linkFormat, null,
                            Placeholder.unparsed("link", link))
                            .clickEvent(ClickEvent.openUrl(Links.url(link)));
                    // Whatever trimTrailing cut off follows as plain text; e.g. if group 1 is
                    // "a.b/c." and trimming leaves "a.b/c", the "." is appended after the link.
                    String rest = match.group(1).substring(link.length());
                    return rest.isEmpty() ? clickable
                            : Component.text().append(clickable).append(Component.text(rest));
                })
                .build());
    }
}
