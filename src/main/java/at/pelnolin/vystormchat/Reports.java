/*
 * Runs the player-report workflow. Players name a target and a reason through chained dialogs, and
 * the result goes into the ReportStore. Staff receive delayed, batched chat notices and can browse
 * reports as paged chest menus or configured panels. From a report's detail view, staff can add
 * notes, resolve or reopen it, and mute or unmute its target. Every dialog callback re-checks
 * permissions and feature switches before acting. Mute changes are logged as a request entry
 * before they are applied and as an outcome entry afterwards, and the two notice fields are shared
 * across submissions by the delayed tasks.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class Reports {
    private final ChatPlugin plugin;
    private final ReportStore store;
    /**
     * Counts saved reports since the last batched notice was scheduled; the delayed task reads it
     * and resets it to zero.
     */
    private int notices;
    /**
     * Set while a capacity notice is scheduled, so repeated FULL results within that delay produce
     * only one staff notice.
     */
    private boolean capacityNoticePending;

    Reports(ChatPlugin plugin, ReportStore store) { this.plugin = plugin; this.store = store; }

    /**
     * Every entry point checks these gates first: user needs to be online with the use permission,
     * and staff additionally needs the moderate permission.
     */
    private boolean user(Player p) { return p.isOnline() && p.hasPermission("vystormchat.use"); }
    private boolean staff(Player p) { return user(p) && p.hasPermission("vystormchat.moderate"); }
    private boolean off(Player p) { return plugin.refuse(p, Settings.Feature.REPORTS); }
    private boolean mutesOff(Player p) { return plugin.refuse(p, Settings.Feature.MUTES); }
    /**
     * The message key comes from the enum name, so Result.FULL sends "reports.result-full".
     */
    private void result(Player p, ReportStore.Result r) { plugin.lang().send(p, "reports.result-" + r.name().toLowerCase(Locale.ROOT)); }

    void submit(Player p, String name, String reason) {
        if (!user(p) || off(p)) return;
        OfflinePlayer target = plugin.offline(name);
        if (target == null) { plugin.lang().send(p, "player-unknown", "player", name); return; }
        // Falls back to the typed name when the resolved player has no stored name.
        String targetName = Objects.toString(target.getName(), name);
        ReportStore.Result outcome = store.submit(p.getUniqueId(), p.getName(), target.getUniqueId(), targetName, reason, System.currentTimeMillis());
        // A cooldown reply shows the remaining wait, computed from a second clock read after the
        // submit.
        if (outcome == ReportStore.Result.COOLDOWN) plugin.lang().send(p, "reports.result-cooldown", "time", Durations.format(store.reporterWait(p.getUniqueId(), System.currentTimeMillis())));
        else result(p, outcome);
        if (outcome == ReportStore.Result.FULL && !capacityNoticePending) {
            capacityNoticePending = true;
            plugin.tasks().later(100L, () -> { capacityNoticePending = false; if (!plugin.off(Settings.Feature.REPORTS)) staffNotice("report-capacity"); });
        }
        // Batch new-report notices: the first saved report schedules one notice carrying the count
        if (outcome == ReportStore.Result.SAVED && notices++ == 0) plugin.tasks().later(100L, () -> { int count = notices; notices = 0; if (!plugin.off(Settings.Feature.REPORTS)) staffNotice("reports-new", "count", count); });
        // Only a SAVED report is forwarded, and only when the discord integration is present.
        if (outcome == ReportStore.Result.SAVED && plugin.discord() != null) plugin.discord().report(p.getName(), targetName, reason);
    }

    private void staffNotice(String key, Object... fields) {
        // Each notice is localised per moderator and clicking it runs /vchat reports.
        for (Player moderator : Bukkit.getOnlinePlayers()) if (staff(moderator)) plugin.core().compat().platform().sendMessage(moderator, plugin.lang().component(moderator, key, fields).clickEvent(ClickEvent.runCommand("/vchat reports")));
    }

    /**
     * Closes the open menu before showing the dialog. The callback re-checks the role and feature
     * when the answer arrives, because permissions may have changed while the dialog was open.
     * Null text and cancelling both do nothing.
     */
    private void prompt(Player p, String key, String initial, boolean moderator, Consumer<String> action) {
        p.closeInventory();
        plugin.core().dialogs().prompt(plugin.owner(), p, plugin.lang().ref("reports.title"), plugin.lang().ref("reports." + key), initial, text -> {
            if ((moderator ? staff(p) : user(p)) && text != null && !off(p)) action.accept(text);
        }, () -> {}, moderator ? this::staff : this::user);
    }
    void reportDialog(Player p) {
        // Two chained prompts: first the target name, which is stripped of surrounding whitespace,
        // then the reason.
        if (user(p) && !off(p)) prompt(p, "player-prompt", "", false, name -> prompt(p, "reason-prompt", "", false, reason -> submit(p, name.strip(), reason)));
    }

    /**
     * Tries a configured panel first, passing the page as text, and falls back to the chest menu
     * when openPanel returns false.
     */
    void list(Player p, int page) { if (!off(p) && !plugin.openPanel(p, "reports", Integer.toString(page))) listChest(p, page); }
    void listChest(Player p, int page) {
        if (!staff(p) || off(p)) return;
        if (store.unavailable()) { result(p, ReportStore.Result.UNAVAILABLE); return; }
        List<ReportStore.Report> rows = store.list(System.currentTimeMillis());
        // Each page holds 45 rows. With 91 rows the last page is (91-1)/45 = 2, so a request for
        // page 5 shows page 2, and -1 shows page 0. An empty list still allows page 0.
        int current = Math.clamp(page, 0, Math.max(0, (rows.size() - 1) / 45));
        Menu menu = Menu.create(plugin.lang().component(p, "reports.title"), 6);
        // Fills slots 0–44; slot index is the row index minus the page offset.
        for (int i = current * 45; i < Math.min(rows.size(), current * 45 + 45); i++) {
            ReportStore.Report r = rows.get(i);
            menu.set(i - current * 45, icon(p, Material.WRITABLE_BOOK, Component.text(r.targetName()),
                    plugin.lang().component(p, "reports.by", "player", r.reporterName()), state(p, r), Component.text(shortText(r.reason(), 80))),
                    (who, click) -> detail(who, r.id(), 0));
        }
        // Previous and next pass current∓1 unchecked and rely on the clamp in listChest to stay in
        // range. The bottom row holds slots 45–53.
        menu.set(45, button(p, Material.ARROW, "previous"), (who, click) -> list(who, current - 1));
        menu.set(49, button(p, Material.ARROW, "back"), (who, click) -> plugin.menu().moderation(who));
        menu.set(53, button(p, Material.ARROW, "next"), (who, click) -> list(who, current + 1));
        menu.open(p);
    }

    // Open reports expire 30 days after their last activity; show the remaining time in the final week
    private Component state(Player p, ReportStore.Report r) {
        // RETENTION is 30 days. With last activity 25 days ago, 5 days remain, which is under
        // the 7-day threshold, so the remaining time is shown.
        if (r.open(System.currentTimeMillis()) && r.lastActivity() + ReportStore.RETENTION - System.currentTimeMillis() < 7L * 24 * 60 * 60_000)
            return plugin.lang().component(p, "report-expiry", "time",
                Durations.format(r.lastActivity() + ReportStore.RETENTION - System.currentTimeMillis()));
        // Otherwise the label is open, closed or expired, with closed taking priority over
        // expired.
        return plugin.lang().component(p, "reports." + (r.open(System.currentTimeMillis()) ? "open" : (r.closed() ? "closed" : "expired")));
    }
    /**
     * The panel argument packs the report id and page as "id:page".
     */
    void detail(Player p, UUID id, int page) { if (!off(p) && !plugin.openPanel(p, "report", id + ":" + page)) detailChest(p, id, page); }
    void detailChest(Player p, UUID id, int page) {
        if (!staff(p) || off(p)) return;
        // A report that disappeared since the list was opened simply leaves the click without
        // effect.
        ReportStore.Report r = store.get(id);
        if (r == null) return;
        Menu menu = Menu.create(plugin.lang().component(p, "reports.case", "player", r.targetName()), 6);
        menu.set(0, icon(p, Material.PAPER, Component.text(r.targetName()), Component.text(r.id().toString()),
            plugin.lang().component(p, "reports.by", "player", r.reporterName()),
            Component.text(Instant.ofEpochMilli(r.created()).toString()), state(p, r), Component.text(r.reason())), null);
        MuteStore.Mute mute = plugin.mutes().active(r.target(), System.currentTimeMillis());
        menu.set(8, icon(p, Material.CLOCK, plugin.lang().component(p, "reports.current-mute"), Component.text(mute == null
            ? plugin.lang().plain(p, "reports.none") : (mute.permanent() ? plugin.lang().plain(p, "permanent")
            : Durations.format(mute.remaining(System.currentTimeMillis()))))), null);
        List<ReportStore.Entry> timeline = plugin.mutes().timeline(r);
        // The timeline shows 27 entries per page in slots 9–35, newest first. For 30 entries, page
        // 0 shows indices 29 down to 3 and page 1 shows 2 down to 0.
        int current = Math.clamp(page, 0, Math.max(0, (timeline.size() - 1) / 27));
        for (int i = current * 27; i < Math.min(timeline.size(), current * 27 + 27); i++) {
            ReportStore.Entry e = timeline.get(timeline.size() - 1 - i);
            menu.set(9 + i - current * 27, icon(p, Material.BOOK, plugin.lang().component(p, "reports.event-" + e.kind()),
                Component.text(Instant.ofEpochMilli(e.at()).toString()), Component.text(ChatMenu.name(e.actor())), Component.text(e.text())), null);
        }
        menu.set(36, button(p, Material.ARROW, "previous"), (who, click) -> detail(who, id, current - 1));
        menu.set(44, button(p, Material.ARROW, "next"), (who, click) -> detail(who, id, current + 1));
        menu.set(45, button(p, Material.ARROW, "back"), (who, click) -> list(who, 0));
        menu.set(46, button(p, Material.FEATHER, "note"), (who, click) -> edit(who, id, "note", current));
        // The label follows the state when the menu was built; edit decides the actual action
        // again from the stored report.
        menu.set(47, button(p, Material.EMERALD, r.open(System.currentTimeMillis()) ? "resolve" : "reopen"), (who, click) -> edit(who, id, "status", current));
        // Mute controls need the mute permission and the mutes feature, and unmute appears only
        // while the target has an active mute.
        if (p.hasPermission("vystormchat.mute") && !plugin.off(Settings.Feature.MUTES)) {
            menu.set(50, button(p, Material.LEAD, "mute"), (who, click) -> muteDialog(who, id));
            if (mute != null) menu.set(51, button(p, Material.SHEARS, "unmute"), (who, click) -> confirmAction(who, id, 0L, true));
        }
        menu.open(p);
    }

    ReportStore store() { return store; }
    void edit(Player p, UUID id, String requested, int page) {
        if (!staff(p) || off(p)) return;
        ReportStore.Report latest = store.get(id);
        if (latest == null) return;
        // Any request other than "note" becomes a status toggle: reopen if the report is no longer
        // open, resolve otherwise.
        String action = requested.equals("note") ? "note" : (!latest.open(System.currentTimeMillis()) ? "reopen" : "resolve");
        prompt(p, "note-prompt", "", true, text -> {
            ReportStore.Report current = store.get(id);
            if (current == null) { result(p, ReportStore.Result.MISSING); return; }
            // A status change is skipped, and the detail view reopened, when the stored report is
            // no longer the same object (identity comparison) as the one read before the prompt.
            // Notes are saved regardless.
            if (!action.equals("note") && current != latest) { detail(p, id, page); return; }
            result(p, store.update(id, p.getUniqueId(), action, text, System.currentTimeMillis())); detail(p, id, page);
        });
    }

    void muteDialog(Player p, UUID id) {
        if (!staff(p) || !p.hasPermission("vystormchat.mute") || off(p) || mutesOff(p) || store.get(id) == null) return;
        prompt(p, "duration-prompt", "30m", true, text -> {
            long duration = Durations.muteTime(text.strip());
            // The duration must be positive and at most 7 days (604800000 ms); the prompt suggests
            // 30m.
            if (duration <= 0 || duration > 7L * 24 * 60 * 60_000) { result(p, ReportStore.Result.INVALID); return; }
            prompt(p, "reason-prompt", "", true, reason -> {
                // The reason is limited by ReportStore.valid with a maximum of 120.
                if (ReportStore.valid(reason, 120)) confirmAction(p, id, duration, false, reason);
                else result(p, ReportStore.Result.INVALID);
            });
        });
    }

    /**
     * Unmute passes an empty reason; the reason only appears in the summary for mutes.
     */
    void confirmAction(Player p, UUID id, long duration, boolean unmute) { confirmAction(p, id, duration, unmute, ""); }
    private void confirmAction(Player p, UUID id, long duration, boolean unmute, String reason) {
        if (!staff(p) || !p.hasPermission("vystormchat.mute") || off(p) || mutesOff(p)) return;
        ReportStore.Report proposal = store.get(id);
        if (proposal == null) return;
        MuteStore.Mute existing = plugin.mutes().active(proposal.target(), System.currentTimeMillis());
        if (unmute && existing == null) { plugin.lang().send(p, "not-muted", "player", proposal.targetName()); return; }
        // The summary reads "target — duration", adds the current mute's remaining time and reason
        // in parentheses when one exists, and adds "→ reason" for a mute.
        String change = proposal.targetName() + " — " + (unmute ? plugin.lang().plain(p, "reports.unmute") : Durations.format(duration));
        if (existing != null) change += " (" + (existing.permanent() ? plugin.lang().plain(p, "permanent") : Durations.format(existing.remaining(System.currentTimeMillis()))) + " " + existing.reason() + ")";
        if (!unmute) change += " → " + reason;
        p.closeInventory();
        // Escaping tags makes names and reasons display literally instead of being parsed as
        // MiniMessage formatting.
        plugin.core().dialogs().confirm(plugin.owner(), p, plugin.lang().ref("reports." + (unmute ? "unmute" : "mute")), MiniMessage.miniMessage().escapeTags(change), () -> {
            if (!staff(p) || !p.hasPermission("vystormchat.mute") || off(p) || mutesOff(p)) return;
            ReportStore.Report r = store.get(id);
            // Only act if the target's mute state is unchanged since the confirmation was shown
            if (r == null || !Objects.equals(existing, plugin.mutes().active(r.target(), System.currentTimeMillis()))) { detail(p, id, 0); return; }
            // The request is logged before the mute changes; if that entry cannot be saved,
            // nothing is applied. For an unmute, the entry text is the report id.
            ReportStore.Result saved = store.update(id, p.getUniqueId(), (unmute ? "unmute" : "mute") + "-request", unmute
                ? id.toString() : Durations.format(duration) + " — " + reason, System.currentTimeMillis());
            if (saved != ReportStore.Result.SAVED) { result(p, saved); return; }
            OfflinePlayer target = Bukkit.getOfflinePlayer(r.target());
            boolean success = unmute ? plugin.unmute(p, target) : plugin.applyMute(p, target, duration, reason);
            MuteStore.Mute active = plugin.mutes().active(r.target(), System.currentTimeMillis());
            // The outcome records success plus the resulting mute, as "permanent" or its end
            // instant, so a failed call still shows any mute that remains.
            String outcome = (success ? "OK" : "Failed") + (active == null ? "" : " — " + (active.permanent() ? "permanent" : Instant.ofEpochMilli(active.until())));
            ReportStore.Result recorded = store.update(id, p.getUniqueId(), "outcome", outcome, System.currentTimeMillis());
            if (recorded != ReportStore.Result.SAVED) result(p, recorded);
            detail(p, id, 0);
        }, () -> detail(p, id, 0), this::staff);
    }

    /**
     * Counts and cuts by code points, so surrogate pairs are never split. With max 80 and 100 code
     * points, the first 80 are kept and "…" is appended.
     */
    static String shortText(String s, int max) { return s.codePointCount(0, s.length()) <= max ? s : s.substring(0, s.offsetByCodePoints(0, max)) + "…"; }
    private ItemStack button(Player p, Material material, String key) { return Menu.item(plugin.lang(), p, material, "reports." + key, null); }
    private ItemStack icon(Player p, Material material, Component title, Component... lore) {
        PlatformCompatInterface platform = plugin.core().compat().platform(); ItemStack i = new ItemStack(material);
        // The title becomes the display name, and the lore components become lines in their given
        // order.
        platform.editMeta(i, m -> { platform.displayName(m, Menu.plain(title)); platform.lore(m, Menu.lines(Arrays.asList(lore))); }); return i;
    }
}
