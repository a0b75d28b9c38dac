/*
 * Holds one viewer's tab bar state: the open tab, the open private tabs, and unread counts and
 * mention flags per tab key. It also holds what the render throttle needs. arrive is called per
 * incoming line and updates counts and flags. select and the PM methods change which tabs exist
 * and which one is open. due and lineSent decide when the bar is redrawn. Tab keys are "all",
 * "discord", "c." plus a channel id, or "p." plus a lowercased name.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The pure state of the tab list: which tab is open, which private
 * conversations exist, and how much has happened since they were looked at.
 *
 * <p>No server types — so the bar's logic is settled without a server.</p>
 *
 * <p>Private conversations are keyed by the lowercase name.</p>
 */
final class TabBook {

    /** "everything worth reading". */
    static final String ALL = "all";

    /** The Discord tab key. */
    static final String DISCORD = "discord";

    /**
     * The prefixes keep channel and PM keys apart from each other and from "all" and "discord";
     * channel id "trade" gives "c.trade".
     */
    static final String CHANNEL_PREFIX = "c.";
    static final String PM_PREFIX = "p.";
    static final String CLOSE_PREFIX = "x.";

    /** The tab key of a channel. */
    static String channelKey(String channelId) {
        return CHANNEL_PREFIX + channelId;
    }

    static String pmKey(String name) {
        // Lowercasing makes "Alex" and "alex" one key. The display name kept in tabs is whatever
        // openPm last stored.
        return PM_PREFIX + name.toLowerCase(Locale.ROOT);
    }

    static boolean isPm(String tab) {
        return tab != null && tab.startsWith(PM_PREFIX);
    }

    static boolean isChannel(String tab) {
        return tab != null && tab.startsWith(CHANNEL_PREFIX);
    }

    /**
     * Outcome of an arrival: whether the line is part of the open tab — and
     * whether it counted as unread.
     */
    record Arrival(boolean visible, boolean unread) {}

    /** The tab-label marker. */
    enum Mark {
        IDLE,
        SELECTED,
        /** something happened, not seen */
        UNREAD,
        /** someone addressed you */
        MENTION
    }

    /**
     * A fresh book starts on "all", so everything shows.
     */
    private String selected = ALL;

    /** open PM tabs, key → display name, in opening order */
    private final LinkedHashMap<String, String> tabs = new LinkedHashMap<>();

    /** tab key → messages since it was last opened (capped for display) */
    private final Map<String, Integer> unread = new HashMap<>();

    /** tabs with a PM or a mention waiting */
    private final Set<String> mentions = new HashSet<>();

    /** visible lines since the last rendered tab line */
    private int linesSince;

    /** the bar changed — opening, switching, zeroing, new unread */
    private boolean dirty = true;

    /** a new unread mark arrived since the last bar render */
    private boolean newMark;

    /** when the bar was last drawn — the refresh floor */
    private long lastLineAt;

    /** the tab currently open */
    String selected() {
        return selected;
    }

    /** PM tabs in opening order */
    List<String> pmNames() {
        // Returns a copy, so callers cannot change the open tabs.
        return new ArrayList<>(tabs.values());
    }

    boolean hasPm(String key) {
        return tabs.containsKey(key);
    }

    String pmName(String key) {
        return tabs.get(key);
    }

    /** unread of any tab, capped — for the indicator */
    int unread(String key) {
        // A missing key reads as zero; clear removes counters rather than zeroing them.
        return unread.getOrDefault(key, 0);
    }

    boolean mention(String key) {
        return mentions.contains(key);
    }

    /** everything unread in all tabs together */
    int unreadTotal() {
        int sum = 0;
        // Sums the capped counters, so the total can be lower than the real number of lines.
        for (int n : unread.values()) sum += n;
        return sum;
    }

    boolean anyMention() {
        return !mentions.isEmpty();
    }

    Mark mark(String tab) {
        // Selected wins over mention and unread, so the open tab never carries a marker.
        if (tab.equals(selected)) return Mark.SELECTED;
        if (mentions.contains(tab)) return Mark.MENTION;
        return unread(tab) > 0 ? Mark.UNREAD : Mark.IDLE;
    }

    /**
     * Does the line show in the open tab?
     *
     * @param routes  tab keys the line belongs to — channel id, PM key
     * @param pm      a private conversation
     * @param mention a mention of the viewer
     * @param own     your own line — past every filter
     * @param filter  whether the open tab hides lines that are not its own
     * @param pmsLeak private lines and mentions show in every tab
     */
    boolean visible(Set<String> routes, boolean pm, boolean mention, boolean own,
                    boolean filter, boolean pmsLeak) {
        // Example: with filter on and "c.trade" selected, a PM routed to "p.alex" shows only if
        // pmsLeak is true.
        if (!filter || own || ALL.equals(selected)) return true;
        if (routes.contains(selected)) return true;
        return pmsLeak && (pm || mention);
    }

    /**
     * A line arrives — returns whether it is visible and whether it counts
     * as unread.
     *
     * @param routes  the channel and/or PM key of the line
     * @param pm      private conversation
     * @param mention your own name in the body
     * @param own     your own line — nothing counts as unread
     * @param filter  see {@link #visible}
     * @param pmsLeak see {@link #visible}
     * @param maxCount cap of the counter display
     */
    Arrival arrive(Set<String> routes, boolean pm, boolean mention, boolean own,
                   boolean filter, boolean pmsLeak, int maxCount) {
        boolean visible = visible(routes, pm, mention, own, filter, pmsLeak);

        // Seen: own lines, lines of the open tab, and on "all" whatever is
        // neither private nor a mention.
        boolean seen = own
                || routes.contains(selected)
                || (ALL.equals(selected) && !pm && !mention);

        // An unseen line counts once for every route it has, so a line on both a channel and a PM
        // key raises both counters. With maxCount 99, a counter at 99 stays at 99.
        if (!seen) {
            for (String r : routes) {
                // A first unread or a new mention breaks the render throttle.
                if (unread(r) == 0 || ((pm || mention) && !mentions.contains(r))) newMark = true;
                // the counter may never rise above its display limit
                unread.merge(r, 1, (a, b) -> Math.min(maxCount, a + b));
                // Only PM or mention lines set the flag that makes mark return MENTION.
                if (pm || mention) mentions.add(r);
            }
            // Only unseen lines dirty the bar; seen lines just feed linesSince.
            dirty = true;
        }

        // Only visible lines count toward the render throttle.
        if (visible) linesSince++;
        return new Arrival(visible, !seen);
    }

    /** Opens a tab: it is all-read afterwards. */
    void select(String tab) {
        selected = tab;
        // Opening a tab removes its counter and mention flag.
        clear(tab);

        // Opening "all" marks every channel read; PMs stay unread.
        if (ALL.equals(tab)) {
            // Copies the keys because clear removes from the map while looping. Channel keys and
            // "discord" are cleared, and only "p." keys keep their counts.
            for (String k : new ArrayList<>(unread.keySet())) {
                if (!isPm(k)) clear(k);
            }
        }

        dirty = true;
    }

    void clear(String tab) {
        unread.remove(tab);
        mentions.remove(tab);
    }

    /**
     * Opens a private tab — or moves an existing one to the end. Returns
     * true when it is freshly added.
     *
     * @param cap maximum of PM tabs: the oldest tab that is neither open,
     *            new nor unread goes first, else the oldest one not open
     *            or new.
     */
    boolean openPm(String name, int cap) {
        String key = pmKey(name);
        // re-inserting moves to "most recent"
        boolean fresh = tabs.remove(key) == null;
        // Putting after a remove places the key at the end of the insertion order.
        tabs.put(key, name);
        dirty = true;

        // A cap below 1 acts as 1.
        while (tabs.size() > Math.max(1, cap)) {
            String evict = null;
            for (String k : tabs.keySet()) {
                // Example with cap 2 and tabs p.a (3 unread), p.b, p.c (selected): opening p.d
                // evicts p.b first. Then no idle tab is left, so the second pass evicts p.a,
                // leaving p.c and p.d.
                if (k.equals(selected) || k.equals(key) || unread(k) != 0) continue;
                evict = k;
                break;
            }
            // nothing without interest: then the oldest one
            if (evict == null) {
                for (String k : tabs.keySet()) {
                    if (k.equals(selected) || k.equals(key)) continue;
                    evict = k;
                    break;
                }
            }
            // When only the selected tab and the new one are left, the loop stops even above the
            // cap.
            if (evict == null) break;
            closePm(evict);
        }

        return fresh;
    }

    /** Closes a private tab — the selection falls back to "all". */
    boolean closePm(String key) {
        // An unknown key returns false and changes nothing.
        if (tabs.remove(key) == null) return false;
        clear(key);
        if (key.equals(selected)) selected = ALL;
        dirty = true;
        return true;
    }

    /** An update without content — the bar must be re-rendered. */
    void touch() {
        dirty = true;
    }

    /**
     * Is it time to render? Lines are throttled, a fresh mark is not — but
     * both wait for the minimum interval.
     */
    boolean due(long nowTicks, int throttle, long minInterval) {
        // && binds tighter than ||, so a new mark skips the line throttle but not the interval.
        // Example with throttle 5 and minInterval 20: three lines alone are not due. Nothing
        // renders within 20 ticks of the last render.
        return (dirty && linesSince >= throttle || newMark) && nowTicks - lastLineAt >= minInterval;
    }

    void lineSent(long nowTicks) {
        // Called after each render to reset the throttle state and the dirty and new-mark flags.
        linesSince = 0;
        dirty = false;
        newMark = false;
        lastLineAt = nowTicks;
    }

    /** Lines since the last render — for the throttle check. */
    int linesSince() {
        return linesSince;
    }

    /** Whether the bar changed since the last render. */
    boolean dirty() {
        return dirty;
    }
}
