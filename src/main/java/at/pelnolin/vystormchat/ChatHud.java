/*
 * Shows each player's recent chat as a HUD card: a tab row with unread counts and the newest one
 * or two backlog lines. A periodic tick drives it. It polls ChatHistory's changed flag and builds
 * a View through view, compose and card. Without a Core dock, the View goes to Core's per-plugin
 * corner window with a display time taken from the fade. With a dock, ChatDock does the painting
 * and this class only decides when to repaint. The shown set records who has a card, and the
 * failed latch turns the HUD off for everyone after the first refusal from Core.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.screen.HudCard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The chat conversation as a HUD window: the tab row and the newest one or two
 * lines, shown when a message arrives and hidden once the fade time runs out.
 * Uses Core's HUD dock when Core offers it, otherwise Core's HUD corner window.
 */
final class ChatHud {

    /** What the card shows: the tab row, the unread total and the two lines of the conversation. */
    record View(String title, String value, String older, String newest, boolean highlight) {}

    /** The Core capability the corner window needs. */
    static final String CAPABILITY = "hud-window";

    private final ChatPlugin plugin;
    /** Who currently gets a card, so the fade can take it down exactly once. */
    private final Set<UUID> shown = new HashSet<>();

    /**
     * Always 1 or 2 after configure; compose renders at most two lines.
     */
    private volatile int lines = 2;
    private volatile int fadeSeconds = 8;
    /** Whether unread/focus tabs are drawn above the message; off = message only. */
    private volatile boolean showTabs = true;
    /**
     * Re-read from Core on every configure call; a lookup that throws counts as not available.
     */
    private volatile boolean available = true;
    /** Set once when Core refused the card; stops every further attempt. */
    private volatile boolean failed;
    /** The dock client, when Core offers the HUD dock. */
    private ChatDock dock;
    /** Counts docked ticks; tabs blink on every second one. */
    private int blinkTick;

    ChatHud(ChatPlugin plugin) {
        this.plugin = plugin;
    }

    /** Applies the HUD settings section. */
    void configure(ConfigurationSection section) {
        // A missing section restores the defaults. Configured values are clamped, so lines stays
        // in 1..2 and fadeSeconds in 2..60.
        lines = section == null ? 2 : Math.clamp(section.getInt("lines", 2), 1, 2);
        fadeSeconds = section == null ? 8 : Math.clamp(section.getInt("fade-seconds", 8), 2, 60);
        showTabs = section == null || section.getBoolean("tabs", true);
        try {
            available = CoreApi.has(CAPABILITY);
        } catch (RuntimeException | LinkageError e) {
            available = false;
        }
        // Borrow the shared corner when available, else keep using the standalone window.
        boolean docked;
        try {
            docked = CoreApi.has(ChatDock.CAPABILITY);
        } catch (RuntimeException | LinkageError e) {
            docked = false;
        }
        // The dock is created only once. Once it exists, every later configure reconfigures it,
        // even when Core no longer reports the dock capability.
        if (docked && dock == null) {
            try {
                // If construction throws, dock stays null and tick keeps using the corner window.
                dock = new ChatDock(plugin, this);
            } catch (RuntimeException | LinkageError unavailable) {
                plugin.getLogger().log(Level.WARNING,
                        "Core's HUD dock is not usable; the chat HUD uses the corner window", unavailable);
            }
        } else if (dock != null) {
            dock.reconfigure();
        }
    }

    int fadeSeconds() {
        return fadeSeconds;
    }

    /** Repaints the player's docked HUD; does nothing without a dock. */
    void refresh(Player player) {
        if (dock != null && !failed) dock.update(player);
    }

    int lines() {
        return lines;
    }

    boolean showTabs() {
        return showTabs;
    }

    /**
     * One heartbeat: shows the HUD to whoever got a message since the last look
     * and hides it for whoever turned it off or whose fade time ran out.
     */
    void tick() {
        ChatService service = plugin.service();
        // No service means no settings to read, so the heartbeat does nothing.
        if (service == null) return;
        // With a dock, the corner-window path below never runs.
        if (dock != null) {
            tickDocked(service);
            return;
        }
        // Any of these conditions takes down every card still up.
        if (failed || !available || !service.settings().active(Settings.Feature.CHAT_HUD)) {
            if (!shown.isEmpty()) hideAll();
            return;
        }
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            Profile profile = plugin.profiles().cached(id);
            // An uncached profile is treated like a HUD turned off.
            if (profile == null || !profile.hud()) {
                if (shown.remove(id)) hide(player);
                continue;
            }
            // takeChanged clears the flag, so each message shows a card once. Without a change, an
            // existing card is left to expire after its own display time.
            if (!plugin.history().takeChanged(id)) continue;
            long ticks = ChatHistory.remainingTicks(plugin.history().lastAt(id), now, fadeSeconds);
            // The backlog changed, but the newest entry is already older than the fade time.
            if (ticks <= 0) {
                if (shown.remove(id)) hide(player);
                continue;
            }
            View view = view(player, profile);
            HudCard card = card(view);
            // Each card carries its own display time.
            try {
                // The display time is clamped to int, the type the show call takes.
                plugin.core().gui().huds()
                        .of(plugin.owner()).show(player, card, (int) Math.min(ticks, Integer.MAX_VALUE));
                shown.add(id);
            } catch (RuntimeException | LinkageError unavailable) {
                // One refusal disables the HUD for every player until the plugin is reloaded.
                failed = true;
                plugin.getLogger().log(Level.WARNING,
                        "The chat HUD needs Vystorm Core's HUD corner window; it stays off", unavailable);
                // Returning here skips the remaining players on this tick.
                return;
            }
        }
    }

    /**
     * The same heartbeat over Core's HUD dock: reports whether the HUD is active
     * and repaints through {@link ChatDock#update(Player)} on a change, a blink or
     * the end of the fade time.
     */
    private void tickDocked(ChatService service) {
        // The dock is told the HUD is inactive both when the feature is off and after an earlier
        // failure.
        boolean active = !failed && service.settings().active(Settings.Feature.CHAT_HUD);
        try {
            dock.active(active);
        } catch (RuntimeException | LinkageError unavailable) {
            failed = true;
            plugin.getLogger().log(Level.WARNING,
                    "The chat HUD could not join Core's HUD dock; it stays off", unavailable);
            return;
        }
        if (!active) {
            // Clearing shown is enough here, because the dock is inactive and shows nothing.
            shown.clear();
            return;
        }
        long now = System.currentTimeMillis();
        ChatTabs tabs = plugin.tabs();
        // blinkTick advances only when tabs exist and blinking is on, so blinkNow is true on every
        // second such tick.
        boolean blinkNow = tabs != null && tabs.blink && ++blinkTick % 2 == 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // A change takes priority. A blink repaint comes second, and the fade repaint applies
            // only to players marked as shown.
            if (plugin.history().takeChanged(id)) {
                shown.add(id);
                dock.update(player);
            } else if (blinkNow && tabs.blinking(id)) {
                shown.add(id);
                dock.update(player);
            } else if (shown.contains(id)
                    && ChatHistory.remainingTicks(plugin.history().lastAt(id), now, fadeSeconds) <= 0) {
                // Fade time ran out: repaint once without the lines.
                shown.remove(id);
                dock.update(player);
            }
        }
    }

    /** The card for a view; the newest line sits below the older one when both exist. */
    static HudCard card(View view) {
        // When two lines exist, the older one fills the first slot and the newest the second. With
        // a single line, the newest takes the first slot and the second is null.
        return new HudCard(null, view.title(),
                view.value(), -1, HudCard.Accent.GOLD,
                view.older().isEmpty() ? view.newest() : view.older(),
                view.older().isEmpty() ? null : view.newest(),
                view.highlight());
    }

    private View view(Player player, Profile profile) {
        UUID id = player.getUniqueId();
        Settings settings = plugin.service().settings();
        Channel focus = plugin.focus(player);
        String language = plugin.lang().language(player);
        List<Tab> tabs = new ArrayList<>();
        for (Channel channel : channels(plugin, player)) {
            tabs.add(new Tab(HudText.shortName(channel.label(plugin.lang(), language), 4),
                    plugin.history().unread(id, channel.id()), channel.equals(focus)));
        }
        // The private-message tab is appended only while it has unread messages, and it is never
        // focused.
        int pm = plugin.history().unread(id, ChatHistory.PM);
        if (pm > 0) tabs.add(new Tab(pmLabel(player), pm, false));
        // Resolves channel ids for the backlog lines. A channel id unknown to the settings is
        // shown as the raw id.
        Function<String, String> labels = channelId -> {
            if (ChatHistory.PM.equals(channelId)) return pmLabel(player);
            Channel channel = settings.channel(channelId);
            return channel == null ? channelId
                    : HudText.shortName(channel.label(plugin.lang(), language), 4);
        };
        // With tabs off, the empty list also makes the unread total 0 and the value empty.
        return compose(showTabs ? tabs : List.of(),
                plugin.history().recent(id, lines), lines, labels);
    }

    /** The private conversation's row label, in the viewer's language. */
    private String pmLabel(Player player) {
        String label = plugin.lang().plain(player, "hud.pm");
        // Falls back to "PM" when the language file gives nothing usable.
        return label == null || label.isBlank() ? "PM" : label;
    }

    /** One tab of the row: the short label, the unread count, the focus. */
    record Tab(String label, int unread, boolean focused) {}

    /**
     * The channels the row shows to one player: readable, listened to, and for
     * group channels only when the player is in such a group.
     */
    static List<Channel> channels(ChatPlugin plugin, Player player) {
        List<Channel> out = new ArrayList<>();
        Profile profile = plugin.profiles().cached(player.getUniqueId());
        PlayerState state = plugin.states().get(player.getUniqueId());
        Settings settings = plugin.service().settings();
        for (Channel channel : settings.channels.values()) {
            // A group-scoped channel is also required to resolve to a group in the player's state.
            // A player without state never sees group channels.
            if (channel.readable(player::hasPermission)
                    && ChatService.listens(settings, profile, channel)
                    && (!channel.scope().group() || state != null && state.groupOf(channel.scope()) != null)) {
                out.add(channel);
            }
        }
        return out;
    }

    /**
     * Composes the tab row and the lines from the tabs and the backlog, newest
     * first. The unread total takes its width from the row; when the row is too
     * wide, quiet unfocused tabs are dropped from the right before the text is cut.
     */
    static View compose(List<Tab> tabs, List<ChatHistory.Entry> newestFirst, int lines,
            Function<String, String> labels) {
        // The total counts only the tabs passed in, so hidden tabs add nothing.
        int total = 0;
        for (Tab tab : tabs) total += tab.unread();
        String value = total > 0 ? "+" + total : "";
        // The width budget is 160 minus the value's width and an 8-unit gap. With no unread
        // messages, the full 160 is available.
        int budget = HudText.ROW - (value.isEmpty() ? 0 : HudText.width(value) + 8);
        List<Tab> shown = new ArrayList<>(tabs);
        /* Quiet tabs yield rightmost first; unread and the focused tab hold. */
        String joined = tabLine(shown);
        // Walks from the right end and stops as soon as the row fits. Tabs with unread messages
        // and the focused tab are never dropped, so the row can still be too wide; HudText.fit
        // then cuts it.
        for (int i = shown.size() - 1; i >= 0 && HudText.width(joined) > budget; i--) {
            if (shown.get(i).unread() == 0 && !shown.get(i).focused()) {
                shown.remove(i);
                joined = tabLine(shown);
            }
        }
        // count is 0 for an empty backlog; otherwise it is at least 1. Two configured lines with
        // one entry give count 1, so older stays empty.
        int count = Math.min(Math.max(1, lines), newestFirst.size());
        String newest = count == 0 ? "" : line(newestFirst.get(0), labels);
        String older = count >= 2 ? line(newestFirst.get(1), labels) : "";
        // Only a mention in the newest entry highlights the card.
        boolean highlight = !newestFirst.isEmpty() && newestFirst.get(0).mention();
        return new View(HudText.fit(joined, budget),
                value, older.isEmpty() ? "" : HudText.fit(older, HudText.ROW),
                HudText.fit(newest, HudText.ROW), highlight);
    }

    private static String tabLine(List<Tab> tabs) {
        StringBuilder out = new StringBuilder();
        for (Tab tab : tabs) {
            // For example, a focused tab labelled Glob with 3 unread renders as "[Glob] 3". An
            // unfocused tab with no unread messages renders as just its label.
            String piece = (tab.focused() ? "[" + tab.label() + "]" : tab.label())
                    + (tab.unread() > 0 ? " " + tab.unread() : "");
            // Two spaces separate tabs, with no separator before the first.
            out.append(out.isEmpty() ? "" : "  ").append(piece);
        }
        return out.toString();
    }

    /**
     * One backlog line: a mention marker, the bracketed short channel label (or
     * the PM label, with {@code >} for the player's own), then {@code Name: text}.
     */
    static String line(ChatHistory.Entry entry, Function<String, String> labels) {
        // A private message sent by the viewer reads "PM > Name: text". One received reads "PM
        // Name: text".
        String prefix = entry.pm()
                ? labels.apply(ChatHistory.PM) + (entry.own() ? " > " : " ")
                : "[" + labels.apply(entry.channel()) + "] ";
        // For example, a mentioning channel message gives "@ [Glob] Name: text".
        return (entry.mention() ? "@ " : "") + prefix + entry.name() + ": " + entry.text();
    }

    /** Takes the viewer's card down. */
    void hide(Player player) {
        // With a dock, hiding is a repaint; the dock works out what to draw from the current
        // state.
        if (dock != null) { dock.update(player); return; }
        try {
            plugin.core().gui().huds().of(plugin.owner()).hide(player);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Takes every card down at once. */
    void hideAll() {
        if (dock != null) {
            // Deactivating the dock takes down every player's card at once; a failure here is
            // ignored.
            try { dock.active(false); } catch (RuntimeException | LinkageError ignored) {}
            shown.clear();
            return;
        }
        // hide never touches shown, so iterating here is not disturbed. Players who went offline
        // are skipped and then cleared with the rest.
        for (UUID id : shown) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) hide(player);
        }
        shown.clear();
    }

    /** Quit cleanup. */
    void forget(UUID player) {
        shown.remove(player);
    }
}
