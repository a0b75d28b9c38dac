/*
 * Renders each player's recent chat history as a Core dock tile and as a chat hub tab. active
 * registers or removes both. reconfigure re-registers so a new tile height takes effect. view
 * builds the per-player tile from the profile, settings, channel tabs and chat history, then
 * compose turns the collected Tab and Line records into rows. The static compose, mirror and
 * colour helpers depend only on their arguments, and the registered flag keeps registration
 * idempotent.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.hub.HubCanvas;
import Vystorm.vystorm_core.hub.HubTab;
import Vystorm.vystorm_core.screen.Dock;
import Vystorm.vystorm_core.screen.DockColor;
import Vystorm.vystorm_core.screen.DockLine;
import Vystorm.vystorm_core.screen.DockTile;
import Vystorm.vystorm_core.screen.DockView;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/**
 * The chat feed as a Core dock tile and hub tab: the channel tabs and the recent
 * lines.
 *
 * <p>The tile height is half the row count, rounded up.</p>
 */
final class ChatDock {

    static final String CAPABILITY = "hud-dock";
    static final String TILE = "hud";
    static final String TAB = "chat";

    private final ChatPlugin plugin;
    private final ChatHud hud;
    private final Dock dock;
    /**
     * Tracks whether tile and tab are currently registered, so calling active(true) twice
     * registers only once.
     */
    private boolean registered;

    /**
     * One tab line of the dock: the short channel label, its colour, its unread
     * count, and whether it is the focused channel.
     */
    record Tab(String label, DockColor colour, int unread, boolean focused) {}

    /**
     * One message line of the dock: the leading channel badge and its colour, the
     * sender, the body and whether it mentions the viewer.
     */
    record Line(String prefix, DockColor prefixColour, String name, String text, boolean mention) {}

    ChatDock(ChatPlugin plugin, ChatHud hud) {
        this.plugin = plugin;
        this.hud = hud;
        // The dock is looked up once for the owner and reused for registering, unregistering and
        // per-player updates.
        this.dock = plugin.core().gui().dock().of(plugin.owner());
    }

    /** Register the dock tile and hub tab when on, remove them otherwise. */
    void active(boolean on) {
        if (on == registered) return;
        if (on) {
            // The height is fixed at registration: one row for tabs when shown plus one per
            // history line, halved and rounded up, so tabs with 5 lines give 6 rows and a height
            // of 3; a later change needs reconfigure.
            int rows = (hud.showTabs() ? 1 : 0) + hud.lines();
            dock.register(DockTile.of(TILE, Component.text(plugin.lang().plain((org.bukkit.entity.Player) null, "hud.tab")),
                    (rows + 1) / 2).pinned().inHubTab(TAB), this::view);
            // The hub tab is optional: any runtime or linkage failure from the Core hub API is
            // swallowed, so the dock tile registered above stays.
            try {
                plugin.core().gui().hub().tab(plugin.owner(),
                        HubTab.localized(TAB, p -> Component.text(plugin.lang().plain(p, "hud.tab")), 40, p -> true,
                        (canvas, p) -> hubTab(canvas, p)));
            } catch (RuntimeException | LinkageError ignored) {
                // Core without the hub API: the dock tile still works.
            }
        } else {
            dock.unregister(TILE);
            try {
                plugin.core().gui().hub().removeTab(plugin.owner(), TAB);
            } catch (RuntimeException | LinkageError ignored) {
                // Core without the hub API.
            }
        }
        // Set only after both steps, so an exception from dock.register propagates and leaves the
        // state unregistered.
        registered = on;
    }

    /** Re-register so a changed line count or tab setting takes effect. */
    void reconfigure() {
        if (!registered) return;
        // Removal has to come first, since active(true) returns early while registered is still
        // true.
        active(false);
        active(true);
    }

    /** Redraw the feed for one player right away. */
    void update(org.bukkit.entity.Player player) {
        dock.update(player, TILE);
    }

    DockView view(org.bukkit.entity.Player player) {
        var id = player.getUniqueId();
        var profile = plugin.profiles().cached(id);
        var service = plugin.service();
        // Without a cached profile with the hud option on, a running service and the chat-hud
        // feature, the tile is empty.
        if (profile == null || !profile.hud() || service == null
                || !service.settings().active(Settings.Feature.CHAT_HUD)) {
            return DockView.EMPTY;
        }
        var tabs = plugin.tabs();
        boolean tabbed = tabs != null && tabs.active();
        // The remaining fade time counts from the player's last chat activity; once it reaches
        // zero the feed hides.
        long remaining = ChatHistory.remainingTicks(plugin.history().lastAt(id), System.currentTimeMillis(),
                hud.fadeSeconds());
        // An idle feed hides unless a tab is blinking.
        if (remaining <= 0L && !(tabbed && tabs.blinking(id))) return DockView.EMPTY;

        var settings = service.settings();
        var focus = plugin.focus(player);
        String language = plugin.lang().language(player);
        var shownTabs = new java.util.ArrayList<Tab>();
        if (hud.showTabs() && tabbed) {
            // The phase flips every 500 milliseconds of wall-clock time, so blinking tabs
            // alternate colour twice per second.
            boolean on = System.currentTimeMillis() / 500L % 2L == 0L;
            for (var tab : tabs.tabs(player)) {
                shownTabs.add(mirror(tab, on, tabs.blink));
            }
        } else if (hud.showTabs()) {
            // Without active chat tabs, one tab is built per channel the player has, labels
            // shortened to four characters, with that channel's unread count and a flag for the
            // focused channel.
            for (var channel : ChatHud.channels(plugin, player)) {
                shownTabs.add(new Tab(HudText.shortName(channel.label(plugin.lang(), language), 4),
                        colour(channel.color()), plugin.history().unread(id, channel.id()),
                        channel.equals(focus)));
            }
            // The PM tab only shows while there are unread private messages.
            int pm = plugin.history().unread(id, ChatHistory.PM);
            if (pm > 0) shownTabs.add(new Tab(pmLabel(player), DockColor.PINK, pm, false));
        }

        var lines = new java.util.ArrayList<Line>();
        // recent returns newest first; compose walks it backwards so the oldest line is drawn at
        // the top.
        for (var entry : plugin.history().recent(id, hud.lines())) {
            if (entry.pm()) {
                lines.add(new Line(pmLabel(player) + (entry.own() ? " > " : " "),
                        DockColor.PINK, entry.name(), entry.text(), entry.mention()));
                continue;
            }
            // A channel no longer in the settings still shows its raw id in muted colour rather
            // than dropping the line.
            var channel = settings.channel(entry.channel());
            String label = channel == null ? entry.channel()
                    : HudText.shortName(channel.label(plugin.lang(), language), 4);
            lines.add(new Line("[" + label + "] ",
                    channel == null ? DockColor.MUTED : colour(channel.color()),
                    entry.name(), entry.text(), entry.mention()));
        }
        return compose(shownTabs, lines, hud.showTabs());
    }

    /**
     * Compose the tab row and the line rows, oldest line first; empty without lines,
     * highlighted when the newest line is a mention.
     */
    static DockView compose(List<Tab> tabs, List<Line> newestFirst, boolean showTabs) {
        var rows = new java.util.ArrayList<DockLine>();
        if (showTabs) {
            // Fit the tabs into one row: idle tabs drop from the end first, the
            // focused and unread ones stay. The right edge shows the total unread.
            int total = 0;
            for (var tab : tabs) total += tab.unread();
            String overflow = total > 0 ? "+" + total : "";
            // Reserves room for the unread total plus 6 of padding out of a row width of 150; with
            // nothing unread no room is reserved.
            int reserved = overflow.isEmpty() ? 0 : HudText.width(overflow) + 6;
            int budget = 150 - reserved;
            var fitted = new java.util.ArrayList<>(tabs);
            // Walks from the last tab backwards and removes only tabs with no unread and no focus
            // while the row is too wide; if the focused and unread tabs alone exceed the budget,
            // they all stay. Counting down keeps the index valid after a removal.
            for (int i = fitted.size() - 1; i >= 0 && width(fitted) > budget; i--) {
                if (fitted.get(i).unread() == 0 && !fitted.get(i).focused()) fitted.remove(i);
            }
            DockLine row = DockLine.empty();
            boolean first = true;
            for (var tab : fitted) {
                // The focused tab is bracketed and every tab after the first gets two leading
                // spaces, matching the estimate in width.
                row = row.then((first ? "" : "  ") + (tab.focused() ? "[" + tab.label() + "]" : tab.label()),
                        tab.colour());
                if (tab.unread() > 0) row = row.then(" " + tab.unread(), DockColor.GOLD);
                first = false;
            }
            if (!overflow.isEmpty()) row = row.right(overflow, DockColor.GOLD);
            rows.add(row);
        }
        for (int i = newestFirst.size() - 1; i >= 0; i--) {
            var line = newestFirst.get(i);
            // Mention lines get a gold @ marker and a gold sender name.
            var row = line.mention() ? DockLine.text("@ ", DockColor.GOLD) : DockLine.empty();
            rows.add(row.then(line.prefix(), line.prefixColour())
                    .then(line.name() + ": ", line.mention() ? DockColor.GOLD : DockColor.TEXT)
                    .then(line.text(), DockColor.TEXT));
        }
        // Checked after the rows are built, so a tab row alone never produces a view.
        if (newestFirst.isEmpty()) return DockView.EMPTY;
        var view = DockView.of(rows);
        // Highlighting looks only at the newest line, the first element of the list.
        return newestFirst.getFirst().mention() ? view.highlighted() : view;
    }

    /** A chat tab as a dock tab; with blinking on, marked tabs alternate colour by phase. */
    static Tab mirror(ChatTabs.Tab tab, boolean phase, boolean blink) {
        // Unmarked tabs keep the dock colour nearest their own; mentions use red or orange and
        // unread tabs white or gold, alternating only while blink is on.
        var base = DockColor.nearest(tab.colour().value());
        var color = switch (tab.mark()) {
            case MENTION -> blink && phase ? DockColor.RED : DockColor.ORANGE;
            case UNREAD -> blink && phase ? DockColor.WHITE : DockColor.GOLD;
            default -> base;
        };
        return new Tab(HudText.shortName(tab.label(), 4), color, tab.unread(),
                tab.mark() == TabBook.Mark.SELECTED);
    }

    private static int width(List<Tab> tabs) {
        int width = 0;
        // Each tab adds its rendered text plus a two-space separator, so the estimate counts one
        // separator more than the row draws.
        for (var tab : tabs) width += HudText.width((tab.focused() ? "[" + tab.label() + "]" : tab.label())
                + (tab.unread() > 0 ? " " + tab.unread() : "")) + HudText.width("  ");
        return width;
    }

    /**
     * A channel's configured {@code color} as a dock colour: ampersand/section codes
     * map directly, named colours and hex ({@code #rrggbb} or bare {@code rrggbb})
     * go to the nearest dock colour.
     */
    static DockColor colour(String configured) {
        if (configured == null || configured.isBlank()) return DockColor.TEXT;
        String c = configured.trim().toLowerCase(java.util.Locale.ROOT);
        // Two-character codes like "&c" or "§c" read the hex digit, here 12, and take the constant
        // that many positions after BLACK; a non-hex digit such as "&z" falls through to the name
        // and hex checks.
        if ((c.startsWith("&") || c.startsWith("§")) && c.length() == 2) {
            int code = Character.digit(c.charAt(1), 16);
            if (code >= 0) return DockColor.values()[DockColor.BLACK.ordinal() + code];
        }
        // Names accept spaces for underscores, so "dark red" matches dark_red; anything else is
        // tried as hex with an optional #, and text that parses as neither gives TEXT.
        TextColor named = NamedTextColor.NAMES.value(c.replace(' ', '_'));
        if (named != null) return DockColor.nearest(named.value());
        TextColor hex = TextColor.fromHexString(c.startsWith("#") ? c : "#" + c);
        return hex == null ? DockColor.TEXT : DockColor.nearest(hex.value());
    }

    private String pmLabel(org.bukkit.entity.Player player) {
        String label = plugin.lang().plain(player, "hud.pm");
        // A missing or blank translation falls back to "PM".
        return label == null || label.isBlank() ? "PM" : label;
    }

    // Hub tab: the recent lines, and a history button when chat history is active.
    private void hubTab(HubCanvas canvas, org.bukkit.entity.Player p) {
        // Asks for one line fewer than the canvas height, leaving the bottom row for the history
        // button, and draws the newest-first list backwards so the oldest line is at the top.
        var lines = plugin.history().recent(p.getUniqueId(), Math.max(1, canvas.height() - 1));
        int y = 0;
        for (int i = lines.size() - 1; i >= 0 && y < canvas.height() - 1; i--, y++) {
            var line = lines.get(i);
            canvas.statLine(0, y, Component.text(line.name(),
                    line.mention() ? NamedTextColor.GOLD : NamedTextColor.WHITE), Component.text(line.text()));
        }
        var service = plugin.service();
        if (service != null && service.settings().active(Settings.Feature.CHAT_HISTORY)) {
            canvas.button(0, canvas.height() - 1, Component.text(plugin.lang().plain(p, "hud.open-history")),
                    () -> plugin.openPanel(p, "history", ""));
        }
    }
}
