/*
 * Keeps an id-keyed set of rotating broadcasts in memory, mirrors every change to
 * announcements.yml, and sends at most one due announcement per tick to online players. The
 * constructor loads the file once. After that the in-memory maps are authoritative, and save
 * rewrites the whole file from them, so memory and disk differ only while a failed write is being
 * rolled back. The dialog methods form a loop: open lists records, edit shows one, draft validates
 * raw input, and saveDraft checks that the shown record is still stored before it calls put. Each
 * action then reopens a panel. entries and lastSent share ids.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/// Rotating broadcasts. Each announcement has text, its own interval in minutes, and an
/// optional world to restrict it to. The set lives in `announcements.yml`.
/// - malformed YAML is not loaded and stays untouched until the next save, which copies it aside first;
/// - a save that cannot reach the disk is reported and rolls the in memory change back;
/// - the dialogs create, edit, pause, send, and delete records; deletion always previews first.
final class Announcements {
    /**
     * Upper bound on stored records. open hides the new button, and saveDraft refuses a new
     * record, once entries holds this many.
     */
    static final int MAX = 50;
    /**
     * Longest text accepted. Both the editor's text input and draft's length check use it.
     */
    static final int MAX_TEXT = 256;

    /// One rotating broadcast.
    record Announcement(int id, String text, int minutes, String world, boolean enabled) {
        /**
         * Normalizes every record, including loaded ones. minutes is clamped to 1..10080, so 0
         * becomes 1 and 20000 becomes 10080. A null text or world becomes empty, and the world is
         * stripped, so " lobby " is stored as "lobby".
         */
        Announcement {
            minutes = Math.clamp(minutes, 1, 10080);
            world = world == null ? "" : world.strip();
            text = text == null ? "" : text;
        }
    }

    /// True when `now` is past `last + minutes` for an enabled announcement. A missing `last`
    /// is always due.
    static boolean due(Announcement a, Long last, long now) {
        // The interval is converted to milliseconds in long arithmetic. Example: minutes 15 gives
        // 900000 ms, so with last = 1000 the record is due from now = 901000 onward.
        return a.enabled() && (last == null || now - last >= a.minutes() * 60_000L);
    }

    private final ChatPlugin plugin;
    private final Path file;
    /**
     * A TreeMap keeps records in ascending id order, which is the order of the panel rows and of
     * the saved file.
     */
    private final Map<Integer, Announcement> entries = new TreeMap<>();
    /**
     * Epoch millis of the last broadcast per id. It is saved with each record so the rotation
     * carries over a restart.
     */
    private final Map<Integer, Long> lastSent = new HashMap<>();
    /**
     * Kept above every loaded id. It is advanced only after a new record has been stored.
     */
    private int nextId = 1;
    /// Non null while the file holds unparsable YAML. Nothing is loaded from it then, and the
    /// next save copies the file aside before overwriting it.
    private String problem;

    Announcements(ChatPlugin plugin, Path file) {
        this.plugin = plugin;
        this.file = file;
        // With no file there is nothing to load; the first save creates it.
        if (!Files.exists(file)) return;
        // A non-null result describes where parsing failed, and it blocks loading entirely.
        problem = YamlCheck.problem(file.toFile());
        if (problem != null) {
            plugin.getLogger().severe("announcements.yml has a YAML error at " + problem
                    + "; its announcements are not loaded. The file stays as it is until an"
                    + " announcement changes, then it is copied aside first.");
            return;
        }
        ConfigurationSection all = YamlConfiguration.loadConfiguration(file.toFile())
                .getConfigurationSection("announcements");
        // Records without a stored schedule are stamped with the current time and saved once.
        boolean migrateSchedule = false;
        // Only the direct children of announcements are scanned. A key that is not an integer
        // throws in parseInt and is skipped, and a section with blank text is dropped.
        if (all != null) for (String key : all.getKeys(false)) {
            try {
                int id = Integer.parseInt(key);
                ConfigurationSection s = all.getConfigurationSection(key);
                if (s == null || s.getString("text", "").isBlank()) continue;
                entries.put(id, new Announcement(id, s.getString("text"), s.getInt("minutes", 15),
                        s.getString("world", ""), s.getBoolean("enabled", true)));
                // A record with no stored last-broadcast is stamped with the current time, so it
                // waits a full interval after loading instead of firing immediately.
                if (!s.contains("last-broadcast")) migrateSchedule = true;
                lastSent.put(id, s.getLong("last-broadcast", System.currentTimeMillis()));
                nextId = Math.max(nextId, id + 1);
            } catch (NumberFormatException ignored) {
                // not a record, keep scanning
            }
        }
        // One save writes the stamps, so the next start reads them back instead of stamping again.
        if (migrateSchedule) save();
    }

    /**
     * The config switch (default true) and the chat feature must both be on. tick, open, saveDraft
     * and delete all check this.
     */
    boolean enabled() {
        return plugin.getConfig().getBoolean("announcements.enabled", true)
                && !plugin.off(Settings.Feature.CHAT);
    }

    List<Announcement> all() {
        // Returns an unmodifiable copy, so callers cannot change the store through it.
        return List.copyOf(entries.values());
    }

    /// Broadcasts the most overdue due announcement, at most one per call.
    void tick() {
        if (!enabled() || entries.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Among due records, the one with the earliest due time (last send plus interval) wins.
        // Example: A every 10 min, last sent at 0; B every 5 min, last sent at minute 2. At minute
        // 15 both are due, A since 10 and B since 7, so B is sent and A waits for a later tick.
        Announcement oldest = entries.values().stream()
                .filter(a -> due(a, lastSent.get(a.id()), now))
                .min(Comparator.comparingLong(a -> lastSent.getOrDefault(a.id(), 0L) + a.minutes() * 60_000L))
                .orElse(null);
        if (oldest == null) return;
        broadcast(oldest);
        // The send time is recorded and written immediately so a restart does not resend it. A
        // failed save here is only logged.
        lastSent.put(oldest.id(), now);
        save();
    }

    private void broadcast(Announcement a) {
        // the text is parsed once, the prefix per recipient
        Component body = Formats.loose(a.text());
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A record with a world reaches only players in that world, compared ignoring case. An
            // empty world reaches everyone online.
            if (!a.world().isEmpty() && !player.getWorld().getName().equalsIgnoreCase(a.world())) continue;
            plugin.core().compat().platform().sendMessage(player,
                    plugin.lang().component(player, "announce.prefix").append(body));
        }
    }

    private boolean save() {
        YamlConfiguration y = new YamlConfiguration();
        y.createSection("announcements");
        for (Announcement a : entries.values()) {
            String p = "announcements." + a.id() + '.';
            // A record without a send time gets the current time, matching the stamp the
            // constructor applies.
            y.set(p + "last-broadcast", lastSent.getOrDefault(a.id(), System.currentTimeMillis()));
            y.set(p + "text", a.text());
            y.set(p + "minutes", a.minutes());
            y.set(p + "world", a.world());
            y.set(p + "enabled", a.enabled());
        }
        try {
            Files.createDirectories(this.file.getParent());
            // While the old file is unparsable, it is copied aside before the first overwrite.
            // Clearing problem lets later saves overwrite directly.
            if (problem != null && Files.exists(this.file)) YamlCheck.backup(this.file.toFile(), plugin.getLogger());
            problem = null;
            plugin.core().data().files().write(this.file, y.saveToString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException failure) {
            plugin.getLogger().warning("announcements.yml not saved: " + failure.getMessage());
            // false tells put and delete to roll their in-memory change back.
            return false;
        }
    }

    /// Writes the record through and rolls the memory side back when the disk refuses, so what
    /// the panel shows always equals what was last written successfully.
    boolean put(Announcement a) {
        // The previous record is kept so a failed save can restore it exactly.
        Announcement old = entries.put(a.id(), a);
        if (save()) {
            // A new id starts its interval now. An edited record keeps its existing last send
            // time, because putIfAbsent leaves it alone.
            lastSent.putIfAbsent(a.id(), System.currentTimeMillis());
            return true;
        }
        // On a failed save, a new record is removed again and an edited one gets its old value
        // back.
        if (old == null) entries.remove(a.id());
        else entries.put(a.id(), old);
        return false;
    }

    private Lang lang() {
        return plugin.lang();
    }

    void open(Player player) {
        Lang lang = lang();
        // Permission is checked before the enabled switch, so a player without permission always
        // sees no-permission.
        if (!player.hasPermission("vystormchat.announce")) {
            lang.send(player, "no-permission");
            return;
        }
        if (!enabled()) {
            lang.send(player, "feature-off");
            return;
        }
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(
                lang.component(player, entries.isEmpty() ? "announce.empty" : "announce.intro"), 300));
        List<DialogButton> buttons = new ArrayList<>();
        // Rows show a plain-text preview; the button opens the editor by id with the full record.
        for (Announcement a : entries.values()) {
            String preview = PlainTextComponentSerializer.plainText().serialize(Formats.loose(a.text()));
            // A preview longer than 40 characters is cut to 39 plus an ellipsis, 40 characters in
            // all.
            if (preview.length() > 40) preview = preview.substring(0, 39) + '\u2026';
            // Each row captures only the id, so the editor reads whatever record is stored at
            // click time.
            buttons.add(new DialogButton(lang.component(player, a.enabled() ? "announce.row" : "announce.row-off",
                    "id", a.id(), "minutes", a.minutes(), "text", preview),
                    (who, response) -> edit(who, a.id())));
        }
        // Id 0 tells edit to start a blank record. No record is ever stored under 0, because
        // nextId starts at 1.
        if (entries.size() < MAX) {
            buttons.add(new DialogButton(lang.component(player, "announce.new"),
                    (who, response) -> edit(who, 0)));
        }
        // Every dialog and confirmation in this class is given the same check: the viewer must be
        // online and still hold the permission.
        plugin.core().dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, "announce.title"), body, List.of(), buttons,
                p -> p.isOnline() && p.hasPermission("vystormchat.announce"), () -> {},
                lang.plain(player, "dialog.cancel"), 1));
    }

    /// The editor dialog for one record (`0` for a new one). The shown record is pinned:
    /// saving, pausing, and deleting re-read the store and refuse to act on a changed record.
    void edit(Player player, int id) {
        Lang lang = lang();
        // Every button below captures current and compares it by identity against the store. Any
        // save, pause or delete stores a new object or removes the old one, so an older editor can
        // detect the change.
        Announcement current = entries.get(id);
        // Only the text field's maxLength matches a draft check. minutes accepts up to 6
        // characters, and draft then limits the value to 1..10080.
        List<DialogInput> inputs = List.of(
                DialogInput.text("text", lang.component(player, "announce.input-text"))
                        .initial(current == null ? "" : current.text()).maxLength(MAX_TEXT).width(320).build(),
                DialogInput.text("minutes", lang.component(player, "announce.input-minutes"))
                        .initial(current == null ? "15" : Integer.toString(current.minutes())).maxLength(6).build(),
                DialogInput.text("world", lang.component(player, "announce.input-world"))
                        .initial(current == null ? "" : current.world()).maxLength(64).build());
        List<DialogButton> buttons = new ArrayList<>();
        buttons.add(new DialogButton(lang.component(player, "announce.save"), (who, response) -> {
            Announcement draft = draft(who, current, response.getText("text"),
                    response.getText("minutes"), response.getText("world"));
            // The list reopens only after a successful save. draft and saveDraft send their own
            // messages for the failures they report.
            if (draft != null && saveDraft(who, current, draft)) {
                lang.send(who, "announce.saved", "id", draft.id());
                open(who);
            }
        }));
        if (current != null) {
            buttons.add(new DialogButton(
                    lang.component(player, current.enabled() ? "announce.pause" : "announce.resume"),
                    (who, response) -> {
                        Announcement now = entries.get(id);
                        // If another edit, pause or delete has replaced or removed the stored
                        // object since this editor opened, the toggle is refused.
                        if (now != current) {
                            lang.send(who, "panel.stale");
                            open(who);
                            return;
                        }
                        // Only the enabled flag flips. lastSent is left untouched, so a record
                        // resumed after a long pause is due immediately.
                        if (!put(new Announcement(now.id(), now.text(), now.minutes(),
                                now.world(), !now.enabled())))
                            lang.send(who, "announce.error-storage");
                        open(who);
                    }));
            buttons.add(new DialogButton(lang.component(player, "announce.send-now"), (who, response) -> {
                // Send-now validates the current inputs, not the stored record, so unsaved edits
                // are what gets previewed, saved and sent.
                Announcement draft = draft(who, current, response.getText("text"),
                        response.getText("minutes"), response.getText("world"));
                if (draft == null) return;
                String preview = draft.text() + " — "
                        + (draft.world().isEmpty() ? lang.plain(who, "announce-worlds") : draft.world());
                plugin.core().dialogs().confirm(plugin.owner(), who,
                        lang.ref("announce.send-now"), preview, () -> {
                            // the draft broadcasts only once it has been saved
                            if (!saveDraft(who, current, draft)) return;
                            // After the send, lastSent restarts the record's interval so tick does
                            // not send it again soon after.
                            broadcast(draft);
                            lastSent.put(id, System.currentTimeMillis());
                            save();
                            open(who);
                        }, () -> edit(who, id),
                        p -> p.isOnline() && p.hasPermission("vystormchat.announce"));
            }));
            // The preview shows the record captured when the editor opened. delete removes it only
            // if the stored record still equals it.
            buttons.add(new DialogButton(lang.component(player, "announce.delete"), (who, response) ->
                    plugin.core().dialogs().confirm(plugin.owner(), who,
                            lang.ref("announce.delete"),
                            lang.plain(who, "announce-delete-preview", "text", Formats.loose(current.text())),
                            () -> delete(who, current), () -> open(who),
                            p -> p.isOnline() && p.hasPermission("vystormchat.announce"))));
        }
        plugin.core().dialogs().open(plugin.owner(), player, new DialogRequest(
                lang.component(player, current == null ? "announce.title-new" : "announce.title-edit",
                        "id", id),
                List.of(DialogBody.plainMessage(lang.component(player, "announce.help"), 320)),
                inputs, buttons, p -> p.isOnline() && p.hasPermission("vystormchat.announce"), () -> {},
                lang.plain(player, "dialog.cancel"), 2));
    }

    /// Checks a dialog's raw fields into a record (`null` after sending a reason).
    private Announcement draft(Player who, Announcement current, String text, String interval, String audience) {
        Lang lang = lang();
        // Length is checked before stripping, so surrounding spaces count toward MAX_TEXT.
        if (text == null || text.isBlank() || text.length() > MAX_TEXT) {
            lang.send(who, "announce.error-text");
            return null;
        }
        int minutes;
        try {
            // A null field parses as empty and fails with the minutes message like any other
            // non-number.
            minutes = Integer.parseInt(Objects.requireNonNullElse(interval, "").strip());
        } catch (NumberFormatException bad) {
            lang.send(who, "announce.error-minutes");
            return null;
        }
        // Out-of-range input gets a message rather than being silently clamped by the record.
        if (minutes < 1 || minutes > 10080) {
            lang.send(who, "announce.error-minutes");
            return null;
        }
        String world = Objects.requireNonNullElse(audience, "").strip();
        // A non-empty world must exist on the server when the draft is checked. Empty means all
        // worlds.
        if (!world.isEmpty() && Bukkit.getWorld(world) == null) {
            lang.send(who, "announce.error-world", "world", world);
            return null;
        }
        // A new record takes nextId without consuming it and starts enabled. An edit keeps its id
        // and its enabled flag.
        return new Announcement(current == null ? nextId : current.id(), text.strip(), minutes,
                world, current == null || current.enabled());
    }

    /// Saves a draft only if the shown record is still current (identity of the stored
    /// record). A refused write leaves memory and disk untouched.
    private boolean saveDraft(Player who, Announcement current, Announcement draft) {
        // Permission and the feature switch are checked again at commit time, since either can
        // change while a dialog is open.
        if (!who.hasPermission("vystormchat.announce") || !enabled()) return false;
        // A new record needs its id still free and room under MAX. An edit needs the stored object
        // to still be the one shown. Example: if two players draft new id 5 and the first commits,
        // the second finds 5 taken.
        if (current == null
                ? entries.containsKey(draft.id()) || entries.size() >= MAX
                : entries.get(current.id()) != current) {
            lang().send(who, "panel.stale");
            // The rejected values are echoed in plain text so the player can retype them.
            plugin.core().compat().platform().sendMessage(who,
                    Component.text(draft.text() + " | " + draft.world() + " | " + draft.minutes()));
            // reopen with whatever the record holds now
            if (current != null && entries.containsKey(current.id())) edit(who, current.id());
            else open(who);
            return false;
        }
        if (!put(draft)) {
            lang().send(who, "announce.error-storage");
            return false;
        }
        // nextId advances only after a successful put, so a failed write does not skip an id.
        if (current == null) nextId++;
        return true;
    }

    private void delete(Player player, Announcement previewed) {
        if (!player.hasPermission("vystormchat.announce") || !enabled()) return;
        // The two-argument remove acts only if the stored value equals previewed. Records compare
        // by their fields, so an unchanged record matches.
        if (!entries.remove(previewed.id(), previewed)) {
            lang().send(player, "panel.stale");
        } else if (!save()) {
            // On a failed write the record is put back so memory matches disk.
            entries.put(previewed.id(), previewed);
            lang().send(player, "announce.error-storage");
        } else {
            // The send time is dropped only after the removal has been written.
            lastSent.remove(previewed.id());
            lang().send(player, "announce.deleted", "id", previewed.id());
        }
        open(player);
    }
}
