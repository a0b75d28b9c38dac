/*
 * Builds the chat plugin's chest menus and input dialogs: the channel list with its control rows,
 * the ignore list, the keyword list, the moderation menu and the active-mute list, plus prompts
 * for one-off channel messages, private messages, replies, ignores and mutes. Each entry point
 * checks the feature switch, tries a panel of the same name through the plugin, and builds the
 * chest only when no panel opened. The chest builders check permissions again because they can
 * also be called directly. Click handlers act through the plugin and then rebuild the same menu at
 * the same page. Dialog callbacks check permissions and feature state again because they run
 * later, after the player may have lost them.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Everything the /chat menu and its sub-menus open: channel picker, private
 * messages, quick send, ignore list, keywords, mutes and the moderation
 * sub-menu. Channels with a money cost or slow mode show those restrictions
 * in their lore. Each menu first tries the panel and falls back to the chest
 * inventories below when no panel opens.
 */
final class ChatMenu {

    /**
     * Slow-mode durations in seconds that the moderation button steps through; the icon shows the
     * off state when the current value is 0. A click moves one step forward or back and wraps at
     * both ends.
     */
    private static final int[] SLOW_STEPS = {0, 3, 5, 10, 30, 60};

    private final ChatPlugin plugin;

    ChatMenu(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    private Lang lang() {
        return plugin.lang();
    }

    /**
     * Entry point for the main menu: feature switch first, then the "chat" panel, and the chest
     * only when no panel opened.
     */
    void open(Player player) {
        if (plugin.refuse(player, Settings.Feature.CHAT_MENU)) {
            return;
        }
        if (plugin.openPanel(player, "chat", "")) {
            return;
        }
        openChest(player);
    }

    void openChest(Player player) {
        openChest(player, 0);
    }

    /**
     * Builds one page of the main menu. Channel icons fill the top rows, up to 27 per page. The
     * row below them holds the reply lock, hub, announcements and paging arrows. The last row
     * holds message, reply, ignore list, reports, settings, keywords, spy and moderation. Every
     * handler that changes state reopens this same page, so the icons show the new state.
     */
    private void openChest(Player player, int requestedPage) {
        if (plugin.refuse(player, Settings.Feature.CHAT_MENU)) {
            return;
        }
        Lang lang = lang();
        Settings settings = plugin.service().settings();
        List<Channel> channels = new ArrayList<>();
        PlayerState state = plugin.states().get(player.getUniqueId());
        // Lists only channels the player can read or write. A group-scoped channel also needs the
        // player to be in a group of that scope, so a player with no state entry sees no group
        // channels.
        for (Channel channel : settings.channels.values()) {
            if (!channel.readable(player::hasPermission) && !channel.writable(player::hasPermission)) {
                continue;
            }
            if (channel.scope().group() && (state == null || state.groupOf(channel.scope()) == null)) {
                continue;
            }
            channels.add(channel);
        }
        // One to three rows of channel icons, rounded up from the count and capped at 27 entries.
        // 0 channels gives (0+8)/9 = 0, clamped to 1; 10 gives 18/9 = 2; 40 counts as 27 and gives
        // 35/9 = 3. Two more rows are added for the controls.
        int channelRows = Math.clamp((Math.min(27, channels.size()) + 8) / 9, 1, 3);
        Menu menu = Menu.create(lang.component(player, "menu.title"), channelRows + 2);
        Channel focus = plugin.focus(player);
        Profile profile = plugin.profiles().get(player.getUniqueId());
        // The page is clamped before slicing, so pageEntries never asks for a sublist past the end
        // of the list.
        int page = clampPage(requestedPage, channels.size(), 27);
        List<Channel> visible = pageEntries(channels, page, 27);
        for (int i = 0; i < visible.size(); i++) {
            Channel channel = visible.get(i);
            menu.set(i, channelIcon(player, channel, channel.equals(focus), profile),
                (who, click) -> channelClick(who, channel, click, page));
        }
        // base is the first slot of the last row, and base-9 to base-1 is the row between the
        // channels and the last row. With two channel rows base is 27: the reply lock sits at 19,
        // the hub at 22, announcements at 23 and the paging arrows at 24 and 26.
        int base = (channelRows + 1) * 9;
        if (!plugin.off(Settings.Feature.REPORTS)) {
            menu.set(base + 3, Menu.item(lang, player, Material.WRITABLE_BOOK, "reports.submit", null),
                (who, click) -> plugin.reports().reportDialog(who));
        }
        boolean msg = player.hasPermission("vystormchat.msg")
            && !plugin.off(Settings.Feature.PRIVATE_MESSAGES);
        if (msg) {
            menu.set(base, Menu.item(lang, player, Material.WRITABLE_BOOK, "menu.message", "menu.message-lore"),
                (who, click) -> messageDialog(who, ""));
        }
        // The partner read here is the one the reply and lock items name. Their handlers receive
        // this UUID instead of looking the partner up again at click time.
        UUID partner = plugin.messages().partner(player.getUniqueId());
        // The console partner shows a localized label. A player partner goes through name(), which
        // never returns null, so partnerName is null only when there is no partner.
        String partnerName = partner == null ? null
            : partner.equals(PrivateMessages.CONSOLE) ? lang.plain(player, "panel.console") : name(partner);
        if (msg && partnerName != null) {
            menu.set(base + 1, Menu.item(lang, player, Material.FEATHER, "menu.reply", "menu.reply-lore", "player", partnerName),
                (who, click) -> replyDialog(who, partner));
        }
        if (msg && partner != null) {
            // The lock item's key and the value sent on click both come from the lock state at
            // build time; lockReply acts only if that still differs when the click arrives.
            boolean locked = plugin.messages().locked(player.getUniqueId());
            menu.set(base - 8, Menu.item(lang, player, Material.TRIPWIRE_HOOK,
                    locked ? "reply-locked" : "reply-unlocked", null, "player", partnerName),
                (who, click) -> {
                    lockReply(who, partner, !locked);
                    openChest(who, page);
                });
        }
        menu.set(base - 5, Menu.item(lang, player, Material.COMPASS, "chat-hub", null),
            (who, click) -> who.performCommand("vmenu"));
        if (player.hasPermission("vystormchat.announce") && !plugin.off(Settings.Feature.ANNOUNCEMENTS)) {
            menu.set(base - 4, Menu.item(lang, player, Material.BELL, "announce.title", null),
                (who, click) -> plugin.announcements().open(who));
        }
        // Previous and next arrows land at base-3 and base-1 in the middle row; the callback
        // reopens this chest at the chosen page.
        paging(menu, player, base - 9, page, channels.size(), 27, next -> openChest(player, next));
        if (player.hasPermission("vystormchat.ignore") && !plugin.off(Settings.Feature.IGNORE)) {
            menu.set(base + 2, Menu.item(lang, player, Material.STRUCTURE_VOID, "menu.ignored", "menu.ignored-lore",
                "count", profile.ignored.size()), (who, click) -> ignored(who));
        }
        menu.set(base + 4, Menu.item(lang, player, Material.COMPARATOR, "menu.settings", "menu.settings-lore"),
            (who, click) -> plugin.openSettings(who));
        if (player.hasPermission("vystormchat.keywords") && !plugin.off(Settings.Feature.KEYWORDS)) {
            menu.set(base + 5, Menu.item(lang, player, Material.NAME_TAG, "menu.keywords", "menu.keywords-lore",
                "count", profile.keywords().size(), "limit", settings.keywordLimit),
                (who, click) -> keywords(who));
        }
        if (player.hasPermission("vystormchat.spy") && !plugin.off(Settings.Feature.SOCIAL_SPY)) {
            menu.set(base + 6, Menu.item(lang, player,
                    profile.spy() ? Material.ENDER_EYE : Material.ENDER_PEARL,
                    profile.spy() ? "menu.spy-on" : "menu.spy-off", "menu.spy-lore"),
                (who, click) -> {
                    plugin.toggleSpy(who);
                    openChest(who, page);
                });
        }
        if (player.hasPermission("vystormchat.moderate")) {
            menu.set(base + 8, Menu.item(lang, player, Material.IRON_BARS, "menu.moderation", "menu.moderation-lore"),
                (who, click) -> moderation(who));
        }
        menu.open(player);
    }

    /**
     * Builds one channel icon. The state line follows a fixed order: focused first, then
     * write-only when the player cannot read, then listening, then hidden for auto-join channels,
     * otherwise not joined. The lore adds Discord forwarding, scope with radius, the quick prefix,
     * the shortcut command, cost and slow mode where they apply. It ends with click hints that
     * match what channelClick does.
     */
    private ItemStack channelIcon(Player player, Channel channel, boolean focused, Profile profile) {
        Lang lang = lang();
        boolean read = channel.readable(player::hasPermission);
        boolean write = channel.writable(player::hasPermission);
        boolean listening = profile.listening(channel);
        String state = focused ? "menu.state-focus"
            : !read ? "menu.state-write-only"
            : listening ? "menu.state-listening"
            : channel.autoJoin() ? "menu.state-hidden" : "menu.state-not-joined";
        // An icon name the server does not recognise falls back to an oak sign.
        Material material = Material.matchMaterial(channel.icon());
        ItemStack item = Menu.item(lang, player, material == null ? Material.OAK_SIGN : material,
            "menu.channel", null, "channel", channel.label(lang, lang.language(player)));
        List<Component> lore = new ArrayList<>();
        lore.add(lang.component(player, state));
        if (plugin.discord() != null && plugin.discord().outbound(channel)) {
            lore.add(Component.text("\u2192 Discord"));
        }
        lore.add(lang.component(player, "menu.scope-" + channel.scope().name().toLowerCase(Locale.ROOT),
            "radius", channel.radius()));
        if (!channel.quickPrefix().isEmpty()) {
            lore.add(lang.component(player, "menu.channel-prefix", "prefix", channel.quickPrefix()));
        }
        lore.add(lang.component(player, "menu.channel-command", "command", plugin.shortcut(channel)));
        Money economy = plugin.hooks().money();
        // The cost is worked out for this player and economy; only a positive price adds a line,
        // so a price of zero shows nothing.
        double price = plugin.service().cost(channel, player, economy);
        if (price > 0) {
            lore.add(lang.component(player, "menu.channel-cost", "price", economy.format(price)));
        }
        // Slow mode is kept in seconds and Durations.format takes milliseconds, so 5 becomes 5000.
        int slow = plugin.service().slowMode(channel.id());
        if (slow > 0) {
            lore.add(lang.component(player, "menu.channel-slow", "time", Durations.format(slow * 1000L)));
        }
        lore.add(Component.empty());
        // These hints mirror channelClick: left click focuses, shift-left sends once, and right
        // click toggles listening only for readable, leavable channels while channel choice is
        // enabled.
        if (write && !focused) {
            lore.add(lang.component(player, "menu.click-focus"));
        }
        if (write) {
            lore.add(lang.component(player, "send-once-click"));
        }
        if (!write) {
            lore.add(lang.component(player, "menu.cannot-write"));
        }
        if (read && channel.leavable() && !plugin.off(Settings.Feature.CHANNEL_CHOICE)) {
            lore.add(lang.component(player, listening ? "menu.click-hide" : "menu.click-show"));
        }
        plugin.core().compat().platform().editMeta(item, meta -> {
            plugin.core().compat().platform().lore(meta, Menu.lines(lore));
            // The focused channel is marked with an enchantment glint as well as its state line.
            if (focused) {
                meta.setEnchantmentGlintOverride(true);
            }
        });
        return item;
    }

    /**
     * Shift-left on a writable channel opens the one-off dialog, which returns to this page. Right
     * click toggles listening when allowed, and any other click focuses the channel if it is
     * writable. Every path except the dialog reopens the same page, even when nothing was allowed.
     * A shift-left on a channel the player cannot write falls through to the writable check, which
     * fails, so the menu is only redrawn.
     */
    private void channelClick(Player player, Channel channel, ClickType click, int page) {
        if (click == ClickType.SHIFT_LEFT && channel.writable(player::hasPermission)) {
            sendOnce(player, channel, () -> openChest(player, page));
            return;
        }
        if (click.isRightClick()) {
            if (channel.leavable() && channel.readable(player::hasPermission)
                && !plugin.off(Settings.Feature.CHANNEL_CHOICE)) {
                Profile profile = plugin.profiles().get(player.getUniqueId());
                plugin.listen(player, channel, !profile.listening(channel));
            }
        } else if (channel.writable(player::hasPermission)) {
            plugin.focus(player, channel);
        }
        openChest(player, page);
    }

    /**
     * One-off message: the dialog sends exactly this text to the clicked
     * channel. If a reload replaced or removed that channel in the meantime,
     * nothing is sent.
     */
    void sendOnce(Player player, Channel channel) {
        // This overload returns to the main menu entry point, so the panel is tried again.
        sendOnce(player, channel, () -> open(player));
    }

    /**
     * back runs after a send or an empty answer and is also the dialog's cancel action. The last
     * argument is a predicate on the player, here only that they are still online.
     */
    void sendOnce(Player player, Channel channel, Runnable back) {
        dialogs().prompt(plugin.owner(), player,
            lang().plain(player, "send-once-title",
                "channel", channel.label(lang(), lang().language(player))),
            lang().plain(player, "menu.scope-" + channel.scope().name().toLowerCase(Locale.ROOT),
                "radius", channel.radius()),
            "",
            text -> {
                // A reload while the dialog was open may have replaced or removed
                // the channel. Refuse rather than send into what the id means now.
                Channel current = plugin.service().settings().channel(channel.id());
                // The comparison is by reference, so even a channel rebuilt under the same id
                // counts as replaced. A stale answer sends a message and does not run back.
                if (current != channel) {
                    lang().send(player, "panel.stale");
                    return;
                }
                // Blank text, or a player who has lost vystormchat.use, sends nothing but still
                // returns to the previous menu.
                if (text == null || text.isBlank() || !player.hasPermission("vystormchat.use")) {
                    back.run();
                    return;
                }
                plugin.sendTo(player, current, text, ChatService.Source.COMMAND);
                back.run();
            },
            back,
            OfflinePlayer::isOnline);
    }

    /**
     * Two-field dialog: the recipient name, up to 16 characters and prefilled with target (null is
     * treated as empty), and the message, up to 256. The permission is checked when the dialog
     * opens and again when Send is pressed.
     */
    void messageDialog(Player player, String target) {
        if (!player.hasPermission("vystormchat.msg")) {
            lang().send(player, "no-permission");
            return;
        }
        if (plugin.refuse(player, Settings.Feature.PRIVATE_MESSAGES)) {
            return;
        }
        Lang lang = lang();
        List<DialogInput> inputs = new ArrayList<>();
        inputs.add(DialogInput.text("player", lang.component(player, "dialog.message-player"))
            .initial(target == null ? "" : target).maxLength(16).build());
        inputs.add(DialogInput.text("message", lang.component(player, "dialog.message-text"))
            .maxLength(256).width(300).build());
        dialogs().open(plugin.owner(), player, new DialogRequest(
            lang.component(player, "dialog.message-title"),
            List.of(),
            inputs,
            List.of(new DialogButton(lang.component(player, "dialog.send"), (who, response) -> {
                if (!who.hasPermission("vystormchat.msg")) {
                    lang.send(who, "no-permission");
                    return;
                }
                String name = response.getText("player");
                String text = response.getText("message");
                // If either field is missing, the usage message is shown and nothing is sent. The
                // trimmed name is passed on as text, so looking up the recipient happens in
                // PrivateMessages.send.
                if (name == null || name.isBlank() || text == null || text.isBlank()) {
                    lang.send(who, "usage-msg");
                    return;
                }
                plugin.messages().send(who, name.trim(), text);
            })),
            OfflinePlayer::isOnline,
            () -> {
            },
            lang.plain(player, "dialog.cancel"),
            2
        ));
    }

    /**
     * Message to the player this one last talked to. Takes the partner the
     * menu item was built with rather than asking for the current one again:
     * that is who the lore named, so that is who the message goes to.
     */
    void replyDialog(Player player, UUID partner) {
        if (!player.hasPermission("vystormchat.msg")
            || plugin.refuse(player, Settings.Feature.PRIVATE_MESSAGES)) {
            return;
        }
        // Uses the same console label as the main menu, so the dialog title matches the item the
        // player clicked.
        String name = partner.equals(PrivateMessages.CONSOLE) ? lang().plain(player, "panel.console")
            : name(partner);
        dialogs().prompt(plugin.owner(), player,
            lang().plain(player, "menu.reply", "player", name),
            lang().ref("dialog.message-text"), "",
            text -> {
                // Nothing is sent for a blank answer or after the permission was lost. Cancel does
                // nothing, and no menu reopens either way.
                if (player.hasPermission("vystormchat.msg") && text != null && !text.isBlank()) {
                    plugin.messages().reply(player, partner, text);
                }
            },
            () -> {
            },
            OfflinePlayer::isOnline);
    }

    /**
     * Set or clear the reply lock. Applies only while the partner is the
     * one the menu item showed: after a switch the icon names someone else,
     * and locking or unlocking would act on a conversation the player was
     * not choosing about.
     */
    void lockReply(Player player, UUID shown, boolean lock) {
        if (!player.hasPermission("vystormchat.msg")) {
            return;
        }
        // Example: the item showed A as unlocked, but before the click the player messaged B. The
        // partner is now B, so the click only reports a stale panel.
        if (!shown.equals(plugin.messages().partner(player.getUniqueId()))) {
            lang().send(player, "panel.stale");
            return;
        }
        // The lock toggles only when it differs from the requested state, so a click asking for
        // the state already in place changes nothing instead of flipping it back.
        if (lock != plugin.messages().locked(player.getUniqueId())) {
            plugin.messages().toggleReplyLock(player);
        }
    }

    /**
     * Same order as the main menu: feature switch, then the "ignored" panel, then the chest.
     */
    void ignored(Player player) {
        if (plugin.refuse(player, Settings.Feature.IGNORE)) {
            return;
        }
        if (plugin.openPanel(player, "ignored", "")) {
            return;
        }
        ignoredChest(player);
    }

    void ignoredChest(Player player) {
        ignoredChest(player, 0);
    }

    /**
     * One page of ignored players, 45 heads per page, with controls on the bottom row. The UUIDs
     * are sorted so entries keep their slots and pages between reopens. Clicking a head un-ignores
     * that player and reopens the same page. clampPage steps back a page if that removed the last
     * page's only entry: with 46 entries, page 1 holds one head, and after removing it the 45 left
     * fit on page 0.
     */
    private void ignoredChest(Player player, int requestedPage) {
        if (!player.hasPermission("vystormchat.ignore") || plugin.refuse(player, Settings.Feature.IGNORE)) {
            return;
        }
        Lang lang = lang();
        Profile profile = plugin.profiles().get(player.getUniqueId());
        List<UUID> ignored = profile.ignored.stream().sorted().toList();
        Menu menu = Menu.create(lang.component(player, "menu.ignored-title"),
            Math.clamp((Math.min(45, ignored.size()) + 8) / 9 + 1, 2, 6));
        int page = clampPage(requestedPage, ignored.size(), 45);
        List<UUID> visible = pageEntries(ignored, page, 45);
        for (int i = 0; i < visible.size(); i++) {
            UUID other = visible.get(i);
            String name = name(other);
            menu.set(i, head(player, other, "menu.ignored-entry", "menu.ignored-entry-lore", name), (who, click) -> {
                plugin.setIgnore(who, Bukkit.getOfflinePlayer(other), false);
                ignoredChest(who, page);
            });
        }
        // last is the first slot of the bottom row, whatever the row count; back sits there, add
        // at last+4, and arrows at last+6 and last+8.
        int last = menu.getInventory().getSize() - 9;
        menu.set(last, Menu.item(lang, player, Material.ARROW, "menu.back", null), (who, click) -> open(who));
        menu.set(last + 4, Menu.item(lang, player, Material.NAME_TAG, "menu.ignore-add", "menu.ignore-add-lore"),
            (who, click) -> ignoreDialog(who, () -> ignoredChest(who, page)));
        paging(menu, player, last, page, ignored.size(), 45, next -> ignoredChest(player, next));
        menu.open(player);
    }

    void ignoreDialog(Player who) {
        // This overload returns through ignored(), so the panel is tried again before the chest.
        ignoreDialog(who, () -> ignored(who));
    }

    private void ignoreDialog(Player who, Runnable back) {
        if (!who.hasPermission("vystormchat.ignore") || plugin.refuse(who, Settings.Feature.IGNORE)) {
            return;
        }
        // Cancel does nothing. A blank answer also does nothing and does not run back; back runs
        // only after a name was handed to ignoreCommand.
        dialogs().prompt(plugin.owner(), who,
            lang().ref("dialog.ignore-title"),
            lang().ref("dialog.ignore-question"),
            "",
            name -> {
                if (!who.hasPermission("vystormchat.ignore")) {
                    return;
                }
                if (name != null && !name.isBlank()) {
                    plugin.ignoreCommand(who, name.trim(), true);
                    back.run();
                }
            },
            () -> {
            },
            p -> p.isOnline() && p.hasPermission("vystormchat.ignore"));
    }

    /**
     * The feature switch is checked before the permission, then the "keywords" panel, then the
     * chest.
     */
    void keywords(Player player) {
        if (plugin.refuse(player, Settings.Feature.KEYWORDS)) {
            return;
        }
        if (!player.hasPermission("vystormchat.keywords")) {
            lang().send(player, "no-permission");
            return;
        }
        if (plugin.openPanel(player, "keywords", "")) {
            return;
        }
        keywordsChest(player);
    }

    void keywordsChest(Player player) {
        if (!player.hasPermission("vystormchat.keywords")) {
            lang().send(player, "no-permission");
            return;
        }
        if (plugin.off(Settings.Feature.KEYWORDS)) {
            return;
        }
        Lang lang = lang();
        Profile profile = plugin.profiles().get(player.getUniqueId());
        List<String> keywords = profile.keywords();
        Menu menu = Menu.create(lang.component(player, "menu.keywords-title"),
            Math.clamp((Math.min(45, keywords.size()) + 8) / 9 + 1, 2, 6));
        // Only the first 45 keywords get slots; this menu has no paging arrows.
        for (int i = 0; i < keywords.size() && i < 45; i++) {
            String keyword = keywords.get(i);
            menu.set(i, Menu.item(lang, player, Material.NAME_TAG, "menu.keyword-entry",
                    "menu.keyword-entry-lore", "keyword", keyword),
                (who, click) -> keywordRun(who, () -> Keywords.remove(plugin, who.getUniqueId(), keyword)));
        }
        int last = menu.getInventory().getSize() - 9;
        menu.set(last, Menu.item(lang, player, Material.ARROW, "menu.back", null), (who, click) -> open(who));
        menu.set(last + 3, Menu.item(lang, player, Material.WRITABLE_BOOK,
                "menu.keyword-add", "menu.keyword-add-lore"),
            (who, click) -> keywordPrompt(who, "dialog.keyword-add-title", "dialog.keyword-add-question",
                text -> Keywords.add(plugin, who.getUniqueId(), text)));
        boolean on = profile.keywordAlerts();
        menu.set(last + 4, Menu.item(lang, player, on ? Material.BELL : Material.GRAY_DYE,
                on ? "menu.keyword-alerts-on" : "menu.keyword-alerts-off", "menu.keyword-alerts-lore"),
            (who, click) -> keywordRun(who,
                () -> Keywords.state(plugin, who.getUniqueId(), !plugin.profiles().get(who.getUniqueId()).keywordAlerts())));
        menu.set(last + 5, Menu.item(lang, player, Material.SPYGLASS,
                "menu.keyword-test", "menu.keyword-test-lore"),
            (who, click) -> keywordPrompt(who, "dialog.keyword-test-title", "dialog.keyword-test-question",
                text -> Keywords.test(plugin, who.getUniqueId(), text)));
        menu.open(player);
    }

    /**
     * One keyword-menu entry: a dialog for text, then a report and a return
     * to the list. A cancelled dialog brings the list back instead of
     * dropping the player back into the game.
     */
    private void keywordPrompt(Player who, String title, String question,
                               Function<String, Keywords.Reply> action) {
        if (!who.hasPermission("vystormchat.keywords")
            || plugin.refuse(who, Settings.Feature.KEYWORDS)) {
            return;
        }
        dialogs().prompt(plugin.owner(), who,
            lang().ref(title), lang().ref(question), "",
            text -> {
                // Checked again because the answer can arrive after the permission or the feature
                // was turned off; in that case nothing runs and no menu reopens.
                if (!who.hasPermission("vystormchat.keywords")
                    || plugin.off(Settings.Feature.KEYWORDS)) {
                    return;
                }
                // A blank answer returns to the list without running the action.
                if (text == null || text.isBlank()) {
                    keywords(who);
                    return;
                }
                keywordRun(who, () -> action.apply(text));
            },
            () -> {
                if (who.isOnline()) {
                    keywords(who);
                }
            },
            p -> p.isOnline() && p.hasPermission("vystormchat.keywords"));
    }

    /**
     * Shared end of every keyword action: it checks again, runs the action, sends the returned
     * message key with its placeholders, and reopens the list through keywords(), so a panel is
     * tried before the chest.
     */
    private void keywordRun(Player who, Supplier<Keywords.Reply> action) {
        if (!who.hasPermission("vystormchat.keywords") || plugin.off(Settings.Feature.KEYWORDS)) {
            return;
        }
        Keywords.Reply reply = action.get();
        lang().send(who, reply.key(), reply.placeholders());
        keywords(who);
    }

    /**
     * Gated only by the chat-menu feature here; the moderation permission is checked in
     * moderationChest.
     */
    void moderation(Player player) {
        if (plugin.refuse(player, Settings.Feature.CHAT_MENU)) {
            return;
        }
        if (plugin.openPanel(player, "moderation", "")) {
            return;
        }
        moderationChest(player);
    }

    /**
     * Three-row menu. Clear chat, slow mode, the mute list and the mute dialog sit at 10, 12, 14
     * and 16 in the middle row; back is at 18 and reports at 20 in the bottom row. Each item
     * appears only with its own permission and with its feature enabled.
     */
    void moderationChest(Player player) {
        if (!player.hasPermission("vystormchat.moderate")) {
            lang().send(player, "no-permission");
            return;
        }
        Lang lang = lang();
        Menu menu = Menu.create(lang.component(player, "menu.moderation-title"), 3);
        if (player.hasPermission("vystormchat.clearchat") && !plugin.off(Settings.Feature.CLEAR_CHAT)) {
            menu.set(10, Menu.item(lang, player, Material.SPONGE, "menu.clear", "menu.clear-lore"),
                (who, click) -> confirmClear(who, () -> moderation(who)));
        }
        if (player.hasPermission("vystormchat.slowmode") && !plugin.off(Settings.Feature.SLOW_MODE)) {
            // Slow mode in this menu is read and written with a null channel id, unlike the
            // channel icons, which pass a channel id.
            int current = plugin.service().slowMode(null);
            menu.set(12, Menu.item(lang, player, Material.CLOCK, current > 0 ? "menu.slow-on" : "menu.slow-off",
                    "menu.slow-lore", "time", Durations.format(current * 1000L)),
                (who, click) -> {
                    // The value is read again at click time. If it is not one of the steps, index
                    // stays 0. Example: at 10 the index is 3, so a left click gives 30 and a right
                    // click gives 5. From 0, a right click wraps through floorMod(-1, 6) = 5 to
                    // 60. A value such as 7 counts as 0, so a left click gives 3.
                    int now = plugin.service().slowMode(null);
                    int index = 0;
                    for (int i = 0; i < SLOW_STEPS.length; i++) {
                        if (SLOW_STEPS[i] == now) {
                            index = i;
                        }
                    }
                    int next = SLOW_STEPS[Math.floorMod(index + (click.isRightClick() ? -1 : 1), SLOW_STEPS.length)];
                    plugin.slowMode(who, null, next);
                    moderation(who);
                });
        }
        if (player.hasPermission("vystormchat.mute") && !plugin.off(Settings.Feature.MUTES)) {
            menu.set(14, Menu.item(lang, player, Material.PAPER, "menu.mutes", "menu.mutes-lore",
                    "count", plugin.mutes().list(System.currentTimeMillis()).size()),
                (who, click) -> mutes(who, true));
            menu.set(16, Menu.item(lang, player, Material.LEAD, "menu.mute-player", "menu.mute-player-lore"),
                (who, click) -> muteDialog(who, ""));
        }
        menu.set(18, Menu.item(lang, player, Material.ARROW, "menu.back", null), (who, click) -> open(who));
        if (!plugin.off(Settings.Feature.REPORTS)) {
            menu.set(20, Menu.item(lang, player, Material.WRITABLE_BOOK, "reports.title", null),
                (who, click) -> plugin.reports().list(who, 0));
        }
        menu.open(player);
    }

    void confirmClear(Player player, Runnable cancel) {
        // Confirming clears the chat and opens nothing afterwards; declining runs the given cancel
        // callback.
        dialogs().confirm(plugin.owner(), player,
            lang().ref("dialog.clear-title"),
            lang().ref("dialog.clear-question"),
            () -> plugin.clearChat(player),
            cancel,
            OfflinePlayer::isOnline);
    }

    void mutes(Player player) {
        mutes(player, false);
    }

    /**
     * fromModeration is passed to the panel as its context and to the chest. There the back button
     * leads to moderation; from anywhere else it closes the inventory.
     */
    void mutes(Player player, boolean fromModeration) {
        if (plugin.refuse(player, Settings.Feature.MUTES)) {
            return;
        }
        if (plugin.openPanel(player, "mutes", fromModeration ? "moderation" : "")) {
            return;
        }
        mutesChest(player, fromModeration, 0);
    }

    void mutesChest(Player player, boolean fromModeration, int requestedPage) {
        if (!player.hasPermission("vystormchat.mute")) {
            lang().send(player, "no-permission");
            return;
        }
        if (plugin.off(Settings.Feature.MUTES)) {
            return;
        }
        Lang lang = lang();
        // One timestamp serves both the list and every remaining time, so all entries agree on
        // what is still active.
        long now = System.currentTimeMillis();
        List<MuteStore.Mute> mutes = plugin.mutes().list(now);
        Menu menu = Menu.create(lang.component(player, "menu.mutes-title"),
            Math.clamp((Math.min(45, mutes.size()) + 8) / 9 + 1, 2, 6));
        int page = clampPage(requestedPage, mutes.size(), 45);
        List<MuteStore.Mute> visible = pageEntries(mutes, page, 45);
        for (int i = 0; i < visible.size(); i++) {
            MuteStore.Mute mute = visible.get(i);
            ItemStack head = head(player, mute.player(), "menu.mute-entry", null, mute.name());
            // The lore shows the localized word for permanent mutes and the remaining time for
            // others; a blank reason is shown as "-".
            plugin.core().compat().platform().editMeta(head, meta -> plugin.core().compat().platform().lore(meta, Menu.lines(lang.lines(player, "menu.mute-entry-lore",
                "time", mute.permanent() ? lang.plain(player, "permanent") : Durations.format(mute.remaining(now)),
                "reason", mute.reason().isBlank() ? "-" : mute.reason(),
                "by", mute.by()))));
            // Clicking a head asks for confirmation. Confirming unmutes that player and reopens
            // the same page, where clampPage handles a page that emptied; cancelling reopens it
            // unchanged.
            menu.set(i, head, (who, click) -> dialogs().confirm(plugin.owner(), who,
                lang.ref("dialog.unmute-title"),
                lang.ref("dialog.unmute-question"),
                () -> {
                    plugin.unmute(who, Bukkit.getOfflinePlayer(mute.player()));
                    mutesChest(who, fromModeration, page);
                },
                () -> mutesChest(who, fromModeration, page),
                OfflinePlayer::isOnline));
        }
        int last = menu.getInventory().getSize() - 9;
        menu.set(last, Menu.item(lang, player, fromModeration ? Material.ARROW : Material.BARRIER,
                fromModeration ? "menu.back" : "chat-close", null),
            (who, click) -> {
                if (fromModeration) {
                    moderation(who);
                } else {
                    who.closeInventory();
                }
            });
        paging(menu, player, last, page, mutes.size(), 45, next -> mutesChest(player, fromModeration, next));
        // After a mute from this list, the dialog returns to the same page so the new entry can be
        // seen.
        menu.set(last + 4, Menu.item(lang, player, Material.LEAD, "menu.mute-player", "menu.mute-player-lore"),
            (who, click) -> muteDialog(who, "", () -> mutesChest(who, fromModeration, page)));
        menu.open(player);
    }

    void muteDialog(Player player, String target) {
        // This overload's back action does nothing, so a mute started from the moderation menu
        // leaves the player without a menu after success or cancel.
        muteDialog(player, target, () -> {
        });
    }

    private void muteDialog(Player player, String target, Runnable back) {
        if (!player.hasPermission("vystormchat.mute")) {
            lang().send(player, "no-permission");
            return;
        }
        if (plugin.refuse(player, Settings.Feature.MUTES)) {
            return;
        }
        Lang lang = lang();
        // Three fields: the player name (up to 16), the duration prefilled with 30m, and the
        // reason (up to 100, wider box).
        List<DialogInput> inputs = List.of(
            DialogInput.text("player", lang.component(player, "dialog.mute-player"))
                .initial(target == null ? "" : target).maxLength(16).build(),
            DialogInput.text("time", lang.component(player, "dialog.mute-time"))
                .initial("30m").maxLength(16).build(),
            DialogInput.text("reason", lang.component(player, "dialog.mute-reason"))
                .maxLength(100).width(300).build());
        dialogs().open(plugin.owner(), player, new DialogRequest(
            lang.component(player, "dialog.mute-title"),
            List.of(DialogBody.plainMessage(lang.component(player, "dialog.mute-help"), 300)),
            inputs,
            List.of(new DialogButton(lang.component(player, "dialog.mute"), (who, response) -> {
                if (!who.hasPermission("vystormchat.mute")) {
                    lang.send(who, "no-permission");
                    return;
                }
                String name = response.getText("player");
                // A blank name closes the dialog without a message or running back.
                if (name == null || name.isBlank()) {
                    return;
                }
                String time = response.getText("time");
                long millis = Durations.muteTime(time);
                // A negative result from Durations.muteTime means the time cannot be used; the
                // mute is refused with a message.
                if (millis < 0) {
                    lang.send(who, "mute-time-required");
                    return;
                }
                // The name is resolved through plugin.offline. A null result reports an unknown
                // player, and nothing is muted.
                OfflinePlayer offline = plugin.offline(name.trim());
                if (offline == null) {
                    lang.send(who, "player-unknown", "player", name.trim());
                    return;
                }
                String reason = response.getText("reason");
                // A missing reason becomes empty, and back runs only after the mute was applied.
                plugin.mute(who, offline, millis, reason == null ? "" : reason.trim());
                back.run();
            })),
            OfflinePlayer::isOnline,
            back,
            lang.plain(player, "dialog.cancel"),
            2
        ));
    }

    /**
     * The requested page, clamped into the pages the list has, so a page
     * that stopped existing still shows something.
     */
    static int clampPage(int requested, int size, int capacity) {
        // The last valid page is (size-1)/capacity, never below 0. With capacity 45: size 0 gives
        // -1/45 = 0, because Java integer division truncates toward zero; size 45 gives 0; size 46
        // gives 1. A request for page 3 with 46 entries therefore yields 1.
        return Math.clamp(requested, 0, Math.max(0, (size - 1) / capacity));
    }

    /** The entries of one page; the clamp keeps the window inside the list. */
    static <T> List<T> pageEntries(List<T> entries, int page, int capacity) {
        // Precondition: page comes from clampPage with the same size and capacity. A larger page
        // would start past the end, and subList would throw. The result is a view of entries, not
        // a copy.
        int start = page * capacity;
        return entries.subList(start, Math.min(start + capacity, entries.size()));
    }

    /**
     * Previous goes at base+6 when not on the first page, and next at base+8 while a later page
     * exists. base is the first slot of the row that holds them.
     */
    private void paging(Menu menu, Player player, int base, int page, int size, int capacity,
                        IntConsumer open) {
        if (page > 0) {
            menu.set(base + 6, Menu.item(lang(), player, Material.ARROW, "reports.previous", null),
                (who, click) -> open.accept(page - 1));
        }
        // clampPage with Integer.MAX_VALUE yields the last page index. Example: 60 entries at 27
        // per page give a last page of 2, so only pages 0 and 1 get a next arrow.
        if (page < clampPage(Integer.MAX_VALUE, size, capacity)) {
            menu.set(base + 8, Menu.item(lang(), player, Material.ARROW, "reports.next", null),
                (who, click) -> open.accept(page + 1));
        }
    }

    /**
     * Builds a head in the viewer's language, with the name passed as the player placeholder for
     * both the display name and the optional lore. The mute list passes no lore key and sets its
     * own lore afterwards.
     */
    private ItemStack head(Player viewer, UUID id, String nameKey, String loreKey, String name) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        plugin.core().compat().platform().editMeta(head, SkullMeta.class, meta -> {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(id));
            plugin.core().compat().platform().displayName(meta, Menu.plain(lang().component(viewer, nameKey, "player", name)));
            if (loreKey != null) {
                plugin.core().compat().platform().lore(meta, Menu.lines(lang().lines(viewer, loreKey, "player", name)));
            }
        });
        return head;
    }

    /**
     * Tries the online name first, then the server's cached offline name, then the first 8
     * characters of the UUID string when no name is known, so the result is never null.
     */
    static String name(UUID id) {
        Player online = Bukkit.getPlayer(id);
        if (online != null) {
            return online.getName();
        }
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name == null ? id.toString().substring(0, 8) : name;
    }

    private DialogInterface dialogs() {
        // Every dialog here goes through the core's dialog interface, with plugin.owner() passed
        // as the owner.
        return plugin.core().dialogs();
    }
}
