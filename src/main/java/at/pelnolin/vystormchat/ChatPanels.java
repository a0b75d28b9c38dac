/*
 * Builds and drives the chat plugin's panel screens (channel overview, ignore list, moderation,
 * mutes, report list and case detail, inventory showcase, keywords and chat history) on top of the
 * core `Panels` registry. Each screen name maps to one shared `ChatPanel` renderer; at render time
 * `data` builds a per-player `ChatPanel.Data` snapshot, and `actions` returns a handler that
 * rechecks permission and feature switches before `act` runs the clicked action. `open` records
 * the argument each player last opened each screen with, so the chest `fallback` and later renders
 * see the same target. The per-player maps are only cleaned by `forget` and `close`, so callers
 * must invoke `forget` when a player leaves.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import at.pelnolin.vystormchat.ChatPanel.Kind;
import at.pelnolin.vystormchat.Settings.Feature;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class ChatPanels {
  /**
   * Fixed set and order of screen names; `register` registers exactly these, `open` rejects any
   * other name, and the constructor creates one renderer per entry.
   */
  static final List<String> NAMES =
      List.of("chat","ignored","moderation","mutes","reports","report","showcase","keywords","history");
  private final ChatPlugin plugin;
  private final Panels panels;
  /**
   * One `ChatPanel` per screen name, shared by all players; per-player view state lives inside
   * each renderer and is dropped through its `forget`.
   */
  private final Map<String, ChatPanel> screens = new HashMap<>();
  /**
   * Player id to screen name to the last argument passed to `open`, such as a case id with page or
   * a showcase id; read back by `fallback`.
   */
  private final Map<UUID, Map<String, String>> arguments = new HashMap<>();
  private final Map<UUID, String> historyChannel = new HashMap<>();

  ChatPanels(ChatPlugin plugin) {
    this(plugin, plugin.core().gui().panels().of(plugin.owner()));
  }

  /**
   * Fills `screens` eagerly so every `screens.get(name)` for a name in NAMES is non-null for the
   * life of this object.
   */
  ChatPanels(ChatPlugin plugin, Panels panels) {
    this.plugin = plugin;
    this.panels = panels;
    for (String name : NAMES) screens.put(name, new ChatPanel());
  }

  /**
   * Registers all screens all-or-nothing: if any builder or `register` call throws, every name
   * attempted so far is unregistered and the original exception is rethrown.
   */
  void register() {
    List<String> registered = new ArrayList<>();
    try {
      for (String name : NAMES) {
        // The access check, renderer and chest fallback are all bound to this loop's `name`, so
        // each registered spec serves exactly one screen.
        PanelSpec.Builder spec = PanelSpec.builder(plugin.lang().ref(titleKey(name)))
            .dialogFallback(true)
            .access(p -> allowed(p, name))
            .render(ctx -> screens.get(name).render(ctx, data(ctx.player(), name, ctx.arg()), actions(name)))
            .fallback(p -> fallback(p, name));
        // Only the main chat screen gets a menu entry; the other screens are reached through its
        // buttons or through `open`.
        if (name.equals("chat")) spec.menu(MenuCategory.COMMUNITY, Material.WRITABLE_BOOK, plugin.lang().ref("vmenu-chat-desc"));
        // Added before `panels.register` so a name whose own registration threw is also included
        // in the cleanup below.
        registered.add(name);
        panels.register(name, spec.build());
      }
    } catch (RuntimeException failure) {
      for (String name : registered) {
        // Unregister failures are swallowed so they cannot hide the exception that caused the
        // rollback.
        try { panels.unregister(name); } catch (RuntimeException ignored) { }
      }
      throw failure;
    }
  }

  /**
   * Returns false only for an unknown name or when the core panel open throws, which the caller
   * can treat as a cue to use a chest instead. Returns true when a feature refusal or missing
   * permission was handled here, and otherwise reports whether the core opened anything (any
   * result other than NONE).
   */
  boolean open(Player player, String name, String arg) {
    if (!NAMES.contains(name)) return false;
    Feature feature = feature(name);
    // A refused feature counts as handled, so the caller does not retry with another view.
    if (feature != null && plugin.refuse(player, feature)) return true;
    if (!allowed(player, name)) {
      plugin.lang().send(player, "no-permission");
      return true;
    }
    // Stored before opening so the render and the chest fallback that follow can read the same
    // argument; a null `arg` is stored as is.
    arguments.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>()).put(name, arg);
    // The reports list jumps to the page in `arg`; for example "2" opens page 2, while "abc" or
    // "-1" open page 0.
    if (name.equals("reports")) screens.get(name).page(player.getUniqueId(), page(arg));
    // Report and showcase screens drop cached per-player view state on every open so a new case or
    // showcase does not show the previous one.
    if (name.equals("report") || name.equals("showcase")) screens.get(name).forget(player.getUniqueId());
    // A report link "uuid:3" sets timeline page 3; a bare "uuid" sets page 0.
    if (name.equals("report")) screens.get(name).page(player.getUniqueId(), casePage(arg));
    try {
      return panels.open(player, name, arg) != PanelOpenResult.NONE;
    } catch (RuntimeException failure) {
      plugin.getLogger().log(Level.FINE, "Could not open chat panel " + name + "; using chest", failure);
      return false;
    }
  }

  /**
   * Drops everything held for one player: selected history tab, stored open arguments and each
   * renderer's own state.
   */
  void forget(UUID player) {
    historyChannel.remove(player);
    arguments.remove(player);
    screens.values().forEach(screen -> screen.forget(player));
  }

  /**
   * Clears stored arguments and releases every panel owned by this plugin; a release failure is
   * only logged at FINE so shutdown continues.
   */
  void close() {
    arguments.clear();
    try {
      plugin.core().gui().panels().release(plugin.owner());
    } catch (RuntimeException failure) {
      plugin.getLogger().log(Level.FINE, "Could not release chat panels", failure);
    }
  }

  /**
   * Permission gate used at open, render, fallback and click time. Every screen is denied while
   * the plugin is disabled or the player is offline, whatever their permissions.
   */
  boolean allowed(Player p, String screen) {
    if (!plugin.isEnabled() || !p.isOnline()) return false;
    return switch (screen) {
      case "ignored" -> permission(p, "ignore");
      case "mutes" -> permission(p, "mute");
      case "moderation" -> permission(p, "moderate");
      // Reports need both the base chat node and the moderate node; moderate alone is not enough.
      case "reports","report" -> permission(p, "use") && permission(p, "moderate");
      // Their expiry is checked when opened.
      case "showcase" -> true;
      // Keywords likewise need the base node plus their own node.
      case "keywords" -> permission(p, "use") && permission(p, "keywords");
      default -> permission(p, "use"); // chat and history
    };
  }

  /**
   * Opens the chest version of a screen, repeating the permission and feature checks because it
   * can run apart from `open`. The argument comes from the last `open` for this screen, or "" if
   * none was stored.
   */
  private void fallback(Player p, String name) {
    if (!allowed(p, name)) return;
    Feature feature = feature(name);
    if (feature != null && plugin.refuse(p, feature)) return;
    String arg = arguments.getOrDefault(p.getUniqueId(), Map.of()).getOrDefault(name, "");
    switch (name) {
      case "chat" -> plugin.menu().openChest(p);
      case "ignored" -> plugin.menu().ignoredChest(p);
      case "moderation" -> plugin.menu().moderationChest(p);
      // The mutes chest is told whether it was opened from moderation only when the stored
      // argument is exactly "moderation".
      case "mutes" -> plugin.menu().mutesChest(p, "moderation".equals(arg), 0);
      case "reports" -> plugin.reports().listChest(p, page(arg));
      // Report and showcase chests need a parseable id; with a missing or malformed argument
      // nothing opens.
      case "report" -> { if (caseId(arg) != null) plugin.reports().detailChest(p, caseId(arg), casePage(arg)); }
      case "showcase" -> { if (uuid(arg) != null) plugin.showcase().openChest(p, uuid(arg)); }
      case "keywords" -> plugin.menu().keywordsChest(p);
      // History has no chest form, so its fallback does nothing.
      case "history" -> {}
      default -> {}
    }
  }

  /**
   * Creates the click handler for one screen. Each click rechecks screen permission first and then
   * both the screen's feature and the action's feature, so a permission revoked or feature turned
   * off after render rejects the click.
   */
  ChatPanel.Actions actions(String screen) {
    return new ChatPanel.Actions() {
      @Override public boolean allowed(Player p) { return ChatPanels.this.allowed(p, screen); }
      @Override public Result run(Player p, String rawAction, String target, Object value) {
        // History tab controls have ids such as "history-channel-pm" or
        // "history-channel-c-global"; all of them become one action, and the chosen tab travels in
        // `target`.
        String action = rawAction.startsWith("history-channel") ? "history-channel" : rawAction;
        if (!allowed(p)) return error(p, "no-permission");
        if (off(feature(screen)) || off(actionFeature(action))) return error(p, "feature-off");
        return act(p, action, target, value);
      }
    };
  }

  /**
   * Feature switch that gates a whole screen; null means no switch applies and `off(null)` is
   * false.
   */
  private static Feature feature(String screen) {
    return switch (screen) {
      // Feature switches are checked again at click time.
      case "chat","moderation" -> Feature.CHAT_MENU;
      case "ignored" -> Feature.IGNORE;
      case "mutes" -> Feature.MUTES;
      case "reports","report" -> Feature.REPORTS;
      case "showcase" -> Feature.SHOWCASE;
      case "keywords" -> Feature.KEYWORDS;
      case "history" -> Feature.CHAT_HISTORY;
      default -> null;
    };
  }

  /** Feature an action needs; checked at click time. */
  private static Feature actionFeature(String action) {
    // Actions missing here ("close", "hub", "focus", "send-once", "inventory-view") map to null
    // and have no feature gate beyond their screen's.
    return switch (action) {
      case "settings" -> Feature.CHAT_MENU;
      case "listen" -> Feature.CHANNEL_CHOICE;
      case "message", "reply", "replylock" -> Feature.PRIVATE_MESSAGES;
      case "spy" -> Feature.SOCIAL_SPY;
      case "clear" -> Feature.CLEAR_CHAT;
      case "slow" -> Feature.SLOW_MODE;
      case "mute-player", "unmute", "mutes", "case-mute", "case-unmute" -> Feature.MUTES;
      case "ignored", "add-ignore", "unignore" -> Feature.IGNORE;
      case "reports", "submit", "case", "note", "status" -> Feature.REPORTS;
      case "history", "history-channel", "history-write" -> Feature.CHAT_HISTORY;
      case "keywords", "keyword-add", "keyword-remove", "keyword-alerts", "keyword-test" -> Feature.KEYWORDS;
      case "announcements" -> Feature.ANNOUNCEMENTS;
      default -> null;
    };
  }

  /**
   * Null-tolerant wrapper so unmapped screens and actions are never treated as switched off.
   */
  private boolean off(Feature feature) { return feature != null && plugin.off(feature); }

  /** Checks a vystormchat permission node. */
  private boolean permission(Player p, String permission) {
    return p.hasPermission("vystormchat." + permission);
  }

  /**
   * Wraps a localized message in an error result for the panel to show.
   */
  private Result error(Player p, String key) {
    return Result.error(text(p, key));
  }

  /**
   * Runs one clicked action and returns ok unless a check fails. Each branch rechecks its own
   * permission nodes because a screen's access rule may not cover the action. "panel.stale" marks
   * a target that no longer matches current state, such as a vanished channel, unknown id or value
   * of the wrong type, and any unknown action string gets the same error.
   */
  private Result act(Player p, String action, String target, Object value) {
    switch (action) {
      case "close" -> p.closeInventory();
      case "hub" -> p.performCommand("vmenu");
      case "settings" -> {
        if (!permission(p, "use")) return error(p, "no-permission");
        plugin.openSettings(p);
      }
      case "chat" -> {
        if (!allowed(p, "chat")) return error(p, "no-permission");
        plugin.menu().open(p);
      }
      case "ignored" -> {
        if (!allowed(p, "ignored")) return error(p, "no-permission");
        plugin.menu().ignored(p);
      }
      case "moderation" -> {
        if (!allowed(p, "moderation")) return error(p, "no-permission");
        plugin.menu().moderation(p);
      }
      case "keywords" -> {
        if (!allowed(p, "keywords")) return error(p, "no-permission");
        plugin.menu().keywords(p);
      }
      case "history" -> {
        // Goes through the plugin's panel opener; if history cannot be shown as a panel the click
        // reports it as unavailable.
        if (!plugin.openPanel(p, "history", "")) return error(p, "history.unavailable");
      }
      case "history-channel" -> {
        // The tab must still be one of the player's choices.
        if (!historyChoices(p).contains(target)) return error(p, "panel.stale");
        // The selection is remembered per player, and the history renderer's cached view is
        // dropped so the next render starts on the new tab.
        historyChannel.put(p.getUniqueId(), target);
        screens.get("history").forget(p.getUniqueId());
      }
      case "history-write" -> {
        // A revoked group or channel must not remain writable through an already open panel.
        if (!permission(p, "use") || !historyChoices(p).contains(target)) return error(p, "panel.stale");
        // "@pm" is the private message tab: with a current partner and private messages on it
        // opens a reply to that partner, otherwise an empty new message dialog.
        if (ChatHistory.PM.equals(target)) {
          UUID partner = plugin.messages().partner(p.getUniqueId());
          if (partner == null || off(Feature.PRIVATE_MESSAGES)) plugin.menu().messageDialog(p, "");
          else plugin.menu().replyDialog(p, partner);
        } else {
          Channel channel = plugin.service().settings().channel(target);
          if (channel == null || !channel.writable(p::hasPermission)) return error(p, "no-permission");
          // The callback passed here reopens the history panel, so the player returns to the tab
          // after sending.
          plugin.menu().sendOnce(p, channel, () -> plugin.openPanel(p, "history", ""));
        }
      }
      case "keyword-add", "keyword-remove", "keyword-alerts", "keyword-test" -> {
        if (!permission(p, "keywords")) return error(p, "no-permission");
        UUID id = p.getUniqueId();
        // Each keyword action yields a reply with a message key, placeholders and success flag;
        // only an alerts toggle whose value is not a Boolean yields null.
        var reply = switch (action) {
          // Non-text form values are treated as an empty phrase instead of being rejected here.
          case "keyword-add" -> Keywords.add(plugin, id, value instanceof String text ? text : "");
          case "keyword-remove" -> Keywords.remove(plugin, id, target);
          case "keyword-alerts" -> value instanceof Boolean on ? Keywords.state(plugin, id, on) : null;
          default -> Keywords.test(plugin, id, value instanceof String text ? text : "");
        };
        if (reply == null) return error(p, "panel.stale");
        String message = text(p, reply.key(), reply.placeholders());
        // Keyword replies return their own localized text in both the ok and error results, unlike
        // the other actions, which return a bare ok.
        return reply.ok() ? Result.ok(message) : Result.error(message);
      }
      case "listen" -> {
        Channel channel = plugin.service().settings().channel(target);
        // Channel actions first require the channel to still exist and be visible to the player,
        // so a stale button cannot act on a channel they lost.
        if (channel == null || !visible(p, channel)) return error(p, "panel.stale");
        // Leaving needs read access, a leavable channel and a Boolean toggle value; any of these
        // failing reports no permission.
        if (!channel.readable(p::hasPermission) || !channel.leavable() || !(value instanceof Boolean on)) return error(p, "no-permission");
        plugin.listen(p, channel, on);
      }
      case "focus" -> {
        Channel channel = plugin.service().settings().channel(target);
        if (channel == null || !visible(p, channel)) return error(p, "panel.stale");
        if (!channel.writable(p::hasPermission)) return error(p, "no-permission");
        plugin.focus(p, channel);
      }
      case "send-once" -> {
        Channel channel = plugin.service().settings().channel(target);
        if (channel == null || !visible(p, channel)) return error(p, "panel.stale");
        if (!channel.writable(p::hasPermission)) return error(p, "no-permission");
        plugin.menu().sendOnce(p, channel);
      }
      case "message" -> {
        if (!permission(p, "msg")) return error(p, "no-permission");
        plugin.menu().messageDialog(p, "");
      }
      case "reply" -> {
        if (!permission(p, "msg")) return error(p, "no-permission");
        UUID shown = uuid(target);
        if (shown == null) return error(p, "panel.stale");
        plugin.menu().replyDialog(p, shown);
      }
      case "replylock" -> {
        if (!permission(p, "msg")) return error(p, "no-permission");
        UUID shown = uuid(target);
        // The lock toggle needs both a valid partner id and a Boolean value.
        if (shown == null || !(value instanceof Boolean lock)) return error(p, "panel.stale");
        plugin.menu().lockReply(p, shown, lock);
      }
      // The overview switch is a snapshot. Applying the requested state turns repeated clicks into
      // a no-op, so a rapid click cannot immediately return a setting to its former value.
      case "spy" -> {
        if (!permission(p, "spy") || !(value instanceof Boolean on)) return error(p, "no-permission");
        // Example: the switch showed off and the click sends true; toggling only when the stored
        // flag differs means a second identical click changes nothing.
        if (plugin.profiles().get(p.getUniqueId()).spy() != on) plugin.toggleSpy(p);
      }
      case "announcements" -> {
        if (!permission(p, "announce")) return error(p, "no-permission");
        plugin.announcements().open(p);
      }
      case "clear" -> {
        // Clearing chat needs both the moderate and clearchat nodes.
        if (!permission(p, "moderate") || !permission(p, "clearchat")) return error(p, "no-permission");
        plugin.clearChat(p);
      }
      case "slow" -> {
        if (!permission(p, "moderate") || !permission(p, "slowmode")) return error(p, "no-permission");
        // Accepts only whole numbers from 0 to 3600 seconds: 30 or 30.0 pass as 30, while 2.5, -1
        // and 4000 are rejected as stale.
        if (!(value instanceof Number number) || number.doubleValue() != number.intValue()
            || number.doubleValue() < 0 || number.doubleValue() > 3600) return error(p, "panel.stale");
        // The null argument is passed the same way `moderation` reads the current value with
        // `slowMode(null)`.
        plugin.slowMode(p, null, number.intValue());
      }
      case "add-ignore" -> {
        if (!permission(p, "ignore")) return error(p, "no-permission");
        plugin.menu().ignoreDialog(p);
      }
      case "unignore" -> {
        if (!permission(p, "ignore")) return error(p, "no-permission");
        UUID id = uuid(target);
        // The id must still be on the player's ignore list, so a row rendered before a change
        // elsewhere cannot unignore twice.
        if (id == null || !plugin.profiles().get(p.getUniqueId()).ignores(id)) return error(p, "panel.stale");
        plugin.setIgnore(p, Bukkit.getOfflinePlayer(id), false);
      }
      case "mutes" -> {
        if (!allowed(p, "mutes")) return error(p, "no-permission");
        plugin.menu().mutes(p, true);
      }
      case "mute-player" -> {
        if (!permission(p, "mute")) return error(p, "no-permission");
        plugin.menu().muteDialog(p, "");
      }
      case "unmute" -> {
        if (!permission(p, "mute")) return error(p, "no-permission");
        UUID id = uuid(target);
        // Unmuting requires a mute active at click time.
        if (id == null || plugin.mutes().active(id, System.currentTimeMillis()) == null) return error(p, "panel.stale");
        plugin.unmute(p, Bukkit.getOfflinePlayer(id));
        // Checked again afterwards: if the mute is still active the unmute did not take effect and
        // the click fails.
        if (plugin.mutes().active(id, System.currentTimeMillis()) != null) return error(p, "reports.result-unavailable");
      }
      case "reports" -> {
        if (!allowed(p, "reports")) return error(p, "no-permission");
        plugin.reports().list(p, 0);
      }
      case "submit" -> {
        if (!permission(p, "use")) return error(p, "no-permission");
        plugin.reports().reportDialog(p);
      }
      case "case" -> {
        if (!permission(p, "use") || !permission(p, "moderate")) return error(p, "no-permission");
        UUID id = uuid(target);
        // Case actions report a missing case both for malformed ids and for ids no longer in the
        // report store.
        if (id == null || plugin.reports().store().get(id) == null) return error(p, "reports.result-missing");
        plugin.reports().detail(p, id, 0);
      }
      case "note", "status" -> {
        if (!permission(p, "use") || !permission(p, "moderate")) return error(p, "no-permission");
        UUID id = uuid(target);
        if (id == null || plugin.reports().store().get(id) == null) return error(p, "reports.result-missing");
        // The action name ("note" or "status") is passed through unchanged to pick the edit.
        plugin.reports().edit(p, id, action, 0);
      }
      case "case-mute" -> {
        if (!permission(p, "use") || !permission(p, "moderate")) return error(p, "no-permission");
        UUID id = uuid(target);
        if (id == null || plugin.reports().store().get(id) == null) return error(p, "reports.result-missing");
        // Muting from a case needs the mute node on top of moderation access, checked only after
        // the case is known to exist.
        if (!permission(p, "mute")) return error(p, "no-permission");
        plugin.reports().muteDialog(p, id);
      }
      case "case-unmute" -> {
        if (!permission(p, "use") || !permission(p, "moderate")) return error(p, "no-permission");
        UUID id = uuid(target);
        if (id == null || plugin.reports().store().get(id) == null) return error(p, "reports.result-missing");
        if (!permission(p, "mute")) return error(p, "no-permission");
        // Unmuting from a case applies to the case's target and needs that target to have a mute
        // active now.
        if (plugin.mutes().active(plugin.reports().store().get(id).target(), System.currentTimeMillis()) == null) {
          return error(p, "panel.stale");
        }
        plugin.reports().confirmAction(p, id, 0L, true);
      }
      case "inventory-view" -> {
        UUID id = uuid(target);
        // Showcase views expire; an unknown or expired id gives the expiry message instead of an
        // empty chest.
        if (id == null || plugin.showcase().stored(id) == null) return error(p, "showcase-expired");
        plugin.showcase().openChest(p, id);
      }
      default -> { return error(p, "panel.stale"); }
    }
    return Result.ok();
  }

  /**
   * Builds the snapshot a screen renders. A denied player or a disabled feature gets an empty
   * screen carrying the matching message, so no data is collected for them.
   */
  ChatPanel.Data data(Player p, String name, String arg) {
    if (!allowed(p, name)) return empty(p, name, "no-permission");
    if (off(feature(name))) return empty(p, name, "feature-off");
    return switch (name) {
      case "chat" -> chat(p);
      case "ignored" -> ignored(p);
      case "moderation" -> moderation(p);
      // Mutes opened with the argument "moderation" show a back button to moderation instead of a
      // close button.
      case "mutes" -> mutes(p, "moderation".equals(arg));
      case "reports" -> reports(p);
      case "report" -> report(p, caseId(arg));
      case "showcase" -> showcase(p, uuid(arg));
      case "history" -> history(p);
      case "keywords" -> keywords(p);
      default -> empty(p, name, "panel.stale");
    };
  }

  /**
   * Main screen: one row per channel the player can see, plus player-wide controls and a footer of
   * links to other screens that each appear only when permission and feature allow.
   */
  private ChatPanel.Data chat(Player p) {
    Profile profile = plugin.profiles().get(p.getUniqueId());
    List<ChatPanel.Row> rows = new ArrayList<>();
    for (Channel c : plugin.service().settings().channels.values()) {
      if (!visible(p, c)) continue;
      boolean focused = c.equals(plugin.focus(p));
      // State precedence: focused, then write-only (writable but not readable), then listening,
      // then "hidden" for auto-join channels not listened to, else "not-joined".
      String state = focused ? "focus" : !c.readable(p::hasPermission) ? "write-only"
          : profile.listening(c) ? "listening" : c.autoJoin() ? "hidden" : "not-joined";
      List<ChatPanel.Field> fields = new ArrayList<>();
      // The audience field fills the scope's text with the channel radius as the "radius"
      // placeholder.
      fields.add(new ChatPanel.Field(text(p, "panel.audience"), text(p, "menu.scope-" + c.scope().name().toLowerCase(Locale.ROOT), "radius", c.radius())));
      if (!c.quickPrefix().isEmpty()) fields.add(new ChatPanel.Field(text(p, "panel.shortcut"), c.quickPrefix()));
      fields.add(new ChatPanel.Field(text(p, "panel.command"), plugin.shortcut(c)));
      if (plugin.discord() != null && plugin.discord().outbound(c)) fields.add(new ChatPanel.Field("Discord", "→ Discord"));
      Money economy = plugin.hooks().money();
      // A cost is shown only when positive; the economy hook is passed in and also formats the
      // amount.
      double price = plugin.service().cost(c, p, economy);
      if (price > 0) fields.add(new ChatPanel.Field(text(p, "panel.cost"), economy.format(price)));
      int slow = plugin.service().slowMode(c.id());
      // Slow mode is stored in seconds and formatted from milliseconds, so 5 becomes 5000 ms.
      if (slow > 0) fields.add(new ChatPanel.Field(text(p, "panel.slow"), Durations.format(slow * 1000L)));
      List<ChatPanel.Control> controls = new ArrayList<>();
      if (c.writable(p::hasPermission)) controls.add(button(p, "send-once", "send-once", Material.WRITABLE_BOOK, c.id(), true));
      // A focus button is not offered on the channel that is already focused.
      if (!focused && c.writable(p::hasPermission)) controls.add(button(p, "focus", "panel.focus", Material.FEATHER, c.id(), false));
      // The listen toggle reflects the current profile state and appears only for readable,
      // leavable channels while channel choice is on.
      if (c.readable(p::hasPermission) && c.leavable() && !off(Feature.CHANNEL_CHOICE)) controls.add(new ChatPanel.Control("listen", text(p, "panel.listen"), Material.OAK_SIGN, c.id(), Kind.TOGGLE, profile.listening(c), false, null));
      // An unknown material name in the channel config falls back to an oak sign.
      Material icon = Material.matchMaterial(c.icon());
      rows.add(new ChatPanel.Row(c.id(), c.label(plugin.lang(), plugin.lang().language(p)), text(p, "menu.state-" + state),
          Ui.item(icon == null ? Material.OAK_SIGN : icon), fields, controls));
    }
    List<ChatPanel.Control> controls = new ArrayList<>();
    List<ChatPanel.Control> footer = new ArrayList<>();
    if (permission(p, "msg") && !off(Feature.PRIVATE_MESSAGES)) {
      controls.add(button(p, "message", "menu.message", Material.WRITABLE_BOOK, "", true));
      UUID partner = plugin.messages().partner(p.getUniqueId());
      if (partner != null) {
        // The console partner gets a localized name instead of a player name lookup.
        String name = partner.equals(PrivateMessages.CONSOLE) ? text(p, "panel.console") : ChatMenu.name(partner);
        controls.add(new ChatPanel.Control("reply", text(p, "menu.reply", "player", name), Material.FEATHER, partner.toString(), Kind.BUTTON, null, true, null));
        boolean locked = plugin.messages().locked(p.getUniqueId());
        // The lock toggle's label and state both follow the current lock flag.
        controls.add(new ChatPanel.Control("replylock", text(p, locked ? "reply-locked" : "reply-unlocked", "player", name), Material.TRIPWIRE_HOOK, partner.toString(), Kind.TOGGLE, locked, false, null));
      }
    }
    if (permission(p, "announce") && !off(Feature.ANNOUNCEMENTS)) controls.add(button(p, "announcements", "announce.title", Material.BELL, "", true));
    if (permission(p, "spy") && !off(Feature.SOCIAL_SPY)) controls.add(new ChatPanel.Control("spy", text(p, "settings.spy"), Material.ENDER_EYE, "", Kind.TOGGLE, profile.spy(), false, null));
    controls.add(button(p, "settings", "menu.settings", Material.COMPARATOR, "", true));
    if (!off(Feature.REPORTS)) controls.add(button(p, "submit", "reports.submit", Material.WRITABLE_BOOK, "", true));
    if (!off(Feature.CHAT_HISTORY)) footer.add(button(p, "history", "history.open", Material.BOOKSHELF, "", true));
    if (permission(p, "ignore") && !off(Feature.IGNORE)) footer.add(button(p, "ignored", "menu.ignored-title", Material.STRUCTURE_VOID, "", true));
    if (permission(p, "keywords") && !off(Feature.KEYWORDS)) footer.add(button(p, "keywords", "panel.keywords", Material.NAME_TAG, "", true));
    if (permission(p, "moderate")) footer.add(button(p, "moderation", "menu.moderation-title", Material.IRON_BARS, "", true));
    return new ChatPanel.Data(text(p, "menu.title"), text(p, "vmenu-chat-desc"), Material.WRITABLE_BOOK, true, rows, List.of(), controls, footer, true);
  }

  private List<String> historyChoices(Player p) {
    List<String> ids = new ArrayList<>();
    for (Channel channel : ChatHud.channels(plugin, p)) ids.add(channel.id());
    if (permission(p, "msg") && !off(Feature.PRIVATE_MESSAGES)) ids.add(ChatHistory.PM);
    return ids;
  }

  /**
   * History screen for the selected tab. The choice is validated against current tabs, falling
   * back to the focused channel if it is a tab, else the first tab, and is stored so it persists
   * between renders.
   */
  private ChatPanel.Data history(Player p) {
    UUID id = p.getUniqueId();
    ChatHistory store = plugin.history();
    List<String> choices = historyChoices(p);
    // With no history store or no tabs the screen is empty, which also keeps `getFirst` below from
    // running on an empty list.
    if (store == null || choices.isEmpty()) return empty(p, "history", "panel.empty");
    String language = plugin.lang().language(p);
    String chosen = historyChannel.get(id);
    if (chosen == null || !choices.contains(chosen)) {
      Channel focus = plugin.focus(p);
      chosen = focus != null && choices.contains(focus.id()) ? focus.id() : choices.getFirst();
      historyChannel.put(id, chosen);
    }
    // Viewing a tab marks it as read.
    store.markRead(id, chosen);
    List<ChatPanel.Row> rows = new ArrayList<>();
    Set<String> keys = new HashSet<>();
    String chosenLabel = label(p, chosen, language);
    DateTimeFormatter clock = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT).withZone(ZoneId.systemDefault());
    // Requests up to `store.size()` entries, i.e. the store's whole capacity for this tab.
    for (ChatHistory.Entry entry : store.channel(id, chosen, store.size())) {
      // Row keys come from the entry time and a hash of name and text; identical repeats get "x"
      // appended until unique, e.g. "m1a2b3c" then "m1a2b3cx".
      String key = "m" + Long.toHexString(entry.time()) + Integer.toHexString((entry.name() + entry.text()).hashCode());
      while (!keys.add(key)) key += "x";
      String at = clock.format(Instant.ofEpochMilli(entry.time()));
      // Own private messages are shown with an arrow before the name.
      String who = entry.pm() && entry.own() ? "→ " + entry.name() : entry.name();
      String title = (entry.mention() ? "@ " : "") + who + ": " + entry.text();
      Material icon = entry.mention() ? Material.BELL : entry.own() ? Material.FEATHER : Material.PAPER;
      // Long titles are cut to 80 characters: the first 79 plus an ellipsis.
      rows.add(new ChatPanel.Row(key, title.length() > 80 ? title.substring(0, 79) + "…" : title, at, Ui.item(icon),
          List.of(new ChatPanel.Field(text(p, "history.channel"), chosenLabel),
              new ChatPanel.Field(text(p, "history.from"), who),
              new ChatPanel.Field(text(p, "history.time"), at),
              new ChatPanel.Field(text(p, "history.message"), entry.text())),
          List.of()));
    }
    List<ChatPanel.Control> controls = new ArrayList<>(), tabsBar = new ArrayList<>();
    for (String choice : choices) {
      // Unread counts are appended as "(n)" only when positive, e.g. "Global (3)".
      int unread = store.unread(id, choice);
      String label = (choice.equals(chosen) ? "» " : "") + label(p, choice, language)
          + (unread > 0 ? " (" + unread + ")" : "");
      Channel channel = plugin.service().settings().channel(choice);
      Material icon = ChatHistory.PM.equals(choice) ? Material.WRITABLE_BOOK : channel == null ? Material.OAK_SIGN
          : Objects.requireNonNullElse(Material.matchMaterial(channel.icon()), Material.OAK_SIGN);
      // Each tab's control id encodes its kind, while the real choice goes in `target`; `actions`
      // collapses these ids back to "history-channel".
      tabsBar.add(new ChatPanel.Control(
          ChatHistory.PM.equals(choice) ? "history-channel-pm" : "history-channel-c-" + choice,
          label.startsWith("» ") ? label.substring(2) : label, icon, choice, Kind.BUTTON, null, false, null));
    }
    // Because && binds tighter than ||, the PM tab is always writable and a channel tab only when
    // it exists and the player may write to it.
    boolean writable = ChatHistory.PM.equals(chosen) || plugin.service().settings().channel(chosen) != null
        && plugin.service().settings().channel(chosen).writable(p::hasPermission);
    List<ChatPanel.Control> footer = new ArrayList<>();
    if (writable) footer.add(new ChatPanel.Control("history-write", text(p, "history.write"),
        Material.FEATHER, chosen, Kind.BUTTON, null, true, null));
    footer.add(back(p, "chat"));
    // The selected tab id is passed as the final argument along with the tab bar.
    return new ChatPanel.Data(text(p, "history.title"), text(p, "history.subtitle", "channel", chosenLabel),
        Material.BOOKSHELF, true, rows, List.of(), controls, footer, false, tabsBar, chosen);
  }

  private String label(Player p, String id, String language) {
    if (ChatHistory.PM.equals(id)) return text(p, "history.private");
    Channel channel = plugin.service().settings().channel(id);
    return channel == null ? id : channel.label(plugin.lang(), language);
  }

  /**
   * A channel is visible if the player can read or write it; group-scoped channels also need
   * player state with a group for that scope.
   */
  private boolean visible(Player p, Channel c) {
    if (!c.readable(p::hasPermission) && !c.writable(p::hasPermission)) return false;
    PlayerState state = plugin.states().get(p.getUniqueId());
    return !c.scope().group() || state != null && state.groupOf(c.scope()) != null;
  }

  private ChatPanel.Data ignored(Player p) {
    // Ignored players are listed in UUID order, each with a remove button whose target is the
    // ignored player's id.
    List<ChatPanel.Row> rows = plugin.profiles().get(p.getUniqueId()).ignored.stream().sorted().map(id -> {
      String name = ChatMenu.name(id);
      ChatPanel.Control remove = new ChatPanel.Control("unignore", text(p, "player-menu.unignore", "player", name), Material.LIME_DYE, id.toString(), Kind.BUTTON, null, false, null);
      return new ChatPanel.Row(id.toString(), name, "", Ui.item(Material.PLAYER_HEAD), List.of(), List.of(remove));
    }).toList();
    return new ChatPanel.Data(text(p, "menu.ignored-title"), text(p, "panel.select"), Material.STRUCTURE_VOID, true, rows, List.of(),
        List.of(button(p, "add-ignore", "menu.ignore-add", Material.NAME_TAG, "", true)), List.of(back(p, "chat")), false);
  }

  /**
   * Moderation controls: clear (with a confirmation question), slow mode as a number input preset
   * to the current value, and mute links, each shown only when permission and feature allow.
   */
  private ChatPanel.Data moderation(Player p) {
    List<ChatPanel.Control> controls = new ArrayList<>(), footer = new ArrayList<>();
    if (permission(p, "clearchat") && !off(Feature.CLEAR_CHAT)) controls.add(new ChatPanel.Control("clear", text(p, "menu.clear"), Material.SPONGE, "", Kind.BUTTON, null, false, text(p, "dialog.clear-question")));
    if (permission(p, "slowmode") && !off(Feature.SLOW_MODE)) controls.add(new ChatPanel.Control("slow", text(p, "panel.slow-seconds"), Material.CLOCK, "", Kind.NUMBER, plugin.service().slowMode(null), false, null));
    if (permission(p, "mute") && !off(Feature.MUTES)) {
      footer.add(button(p, "mutes", "menu.mutes-title", Material.PAPER, "", true));
      controls.add(button(p, "mute-player", "menu.mute-player", Material.LEAD, "", true));
    }
    if (permission(p, "use") && !off(Feature.REPORTS)) footer.add(button(p, "reports", "reports.title", Material.WRITABLE_BOOK, "", true));
    footer.add(back(p, "chat"));
    return new ChatPanel.Data(text(p, "menu.moderation-title"), text(p, "panel.moderation"), Material.IRON_BARS, false, List.of(), List.of(), controls, footer, false);
  }

  private ChatPanel.Data mutes(Player p, boolean fromModeration) {
    long now = System.currentTimeMillis();
    // Lists mutes active at one captured `now`, so every row's remaining time is measured from the
    // same moment; a blank reason shows a localized "none".
    List<ChatPanel.Row> rows = plugin.mutes().list(now).stream().map(m -> new ChatPanel.Row(m.player().toString(), m.name(),
        m.permanent() ? text(p, "permanent") : Durations.format(m.remaining(now)), Ui.item(Material.PLAYER_HEAD),
        List.of(new ChatPanel.Field(text(p, "dialog.mute-reason"), m.reason().isBlank() ? text(p, "reports.none") : m.reason()), new ChatPanel.Field(text(p, "panel.by"), m.by())),
        List.of(new ChatPanel.Control("unmute", text(p, "dialog.unmute-title"), Material.SHEARS, m.player().toString(), Kind.BUTTON, null, false, text(p, "dialog.unmute-question"))))).toList();
    return new ChatPanel.Data(text(p, "menu.mutes-title"), text(p, "panel.select"), Material.PAPER, true, rows, List.of(),
        List.of(button(p, "mute-player", "menu.mute-player", Material.LEAD, "", true)),
        List.of(fromModeration ? back(p, "moderation") : button(p, "close", "chat-close", Material.BARRIER, "", true)), false);
  }

  /**
   * Keyword screen: one removable row per stored keyword, a count shown against the configured
   * limit, and add, alert toggle and test controls.
   */
  private ChatPanel.Data keywords(Player p) {
    Profile profile = plugin.profiles().get(p.getUniqueId());
    List<ChatPanel.Row> rows = new ArrayList<>();
    Set<String> keys = new HashSet<>();
    for (String keyword : profile.keywords()) {
      // Row keys hash the lowercased keyword, so keywords that differ only in case collide and the
      // later one gets "x" appended.
      String key = "k" + Integer.toHexString(keyword.toLowerCase(Locale.ROOT).hashCode());
      while (!keys.add(key)) key += "x";
      ChatPanel.Control remove = new ChatPanel.Control("keyword-remove", text(p, "panel.keyword-remove"),
          Material.BARRIER, keyword, Kind.BUTTON, null, false, null);
      rows.add(new ChatPanel.Row(key, keyword, "", Ui.item(Material.NAME_TAG), List.of(), List.of(remove)));
    }
    List<ChatPanel.Field> fields = List.of(new ChatPanel.Field(text(p, "panel.keyword-count"),
        profile.keywords().size() + "/" + plugin.service().settings().keywordLimit));
    List<ChatPanel.Control> controls = List.of(
        new ChatPanel.Control("keyword-add", text(p, "panel.keyword-add"), Material.NAME_TAG, "", Kind.FORM, text(p, "panel.keyword-phrase"), false, null),
        new ChatPanel.Control("keyword-alerts", text(p, "panel.keyword-alerts"), Material.BELL, "", Kind.TOGGLE, profile.keywordAlerts(), false, null),
        new ChatPanel.Control("keyword-test", text(p, "panel.keyword-test"), Material.SPYGLASS, "", Kind.FORM, text(p, "panel.keyword-sample"), false, null));
    return new ChatPanel.Data(text(p, "menu.keywords-title"), text(p, "panel.keywords-desc"), Material.NAME_TAG, true, rows, fields, controls, List.of(back(p, "chat")), false);
  }

  /**
   * Localized status for a report. An open report whose 30-day expiry is under 7 days away shows
   * the time left: last activity 25 days ago leaves 5 days, which is shown; 20 days ago leaves 10
   * days, which falls back to the plain status.
   */
  private String status(Player p, ReportStore.Report r) {
    // Open reports within 7 days of the 30-day expiry show the remaining time.
    if (r.open(System.currentTimeMillis()) && r.lastActivity() + ReportStore.RETENTION - System.currentTimeMillis() < 604800000L) {
      return text(p, "report-expiry", "time", Durations.format(r.lastActivity() + ReportStore.RETENTION - System.currentTimeMillis()));
    }
    // Non-open reports read "closed" when closed and "expired" otherwise.
    return text(p, "reports." + (r.open(System.currentTimeMillis()) ? "open" : r.closed() ? "closed" : "expired"));
  }

  /**
   * Fields shared by list rows and the case screen; the creation time is shown as an ISO instant.
   */
  private List<ChatPanel.Field> reportFields(Player p, ReportStore.Report r) {
    return List.of(new ChatPanel.Field(text(p, "panel.case-id"), r.id().toString()),
        new ChatPanel.Field(text(p, "panel.reporter"), r.reporterName()),
        new ChatPanel.Field(text(p, "panel.created"), Instant.ofEpochMilli(r.created()).toString()),
        new ChatPanel.Field(text(p, "dialog.mute-reason"), r.reason()));
  }

  private ChatPanel.Data reports(Player p) {
    // If the store reports itself unavailable, an empty screen with that message is shown.
    if (plugin.reports().store().unavailable()) return empty(p, "reports", "reports.result-unavailable");
    List<ChatPanel.Row> rows = plugin.reports().store().list(System.currentTimeMillis()).stream().map(r -> new ChatPanel.Row(r.id().toString(), r.targetName(), status(p, r),
        Ui.item(Material.WRITABLE_BOOK), reportFields(p, r), List.of(button(p, "case", "panel.open-case", Material.BOOK, r.id().toString(), true)))).toList();
    return new ChatPanel.Data(text(p, "reports.title"), text(p, "panel.select"), Material.WRITABLE_BOOK, true, rows, List.of(), List.of(), List.of(back(p, "moderation")), false);
  }

  /**
   * Case detail. A null or unknown id gives the missing message, so past that check `id` is
   * non-null and safe to use in button targets.
   */
  private ChatPanel.Data report(Player p, UUID id) {
    ReportStore.Report r = id == null ? null : plugin.reports().store().get(id);
    if (r == null) return empty(p, "report", "reports.result-missing");
    List<ChatPanel.Field> fields = new ArrayList<>(reportFields(p, r));
    fields.add(new ChatPanel.Field(text(p, "panel.state"), status(p, r)));
    MuteStore.Mute mute = plugin.mutes().active(r.target(), System.currentTimeMillis());
    // The current mute of the reported player is read once and reused both for this field and for
    // whether to offer an unmute button.
    fields.add(new ChatPanel.Field(text(p, "reports.current-mute"), mute == null ? text(p, "reports.none")
        : mute.permanent() ? text(p, "permanent") : Durations.format(mute.remaining(System.currentTimeMillis()))));
    List<ChatPanel.Row> rows = new ArrayList<>();
    List<ReportStore.Entry> timeline = plugin.mutes().timeline(r);
    // The timeline is walked from its end so the last entry comes first, while row keys keep the
    // original index, e.g. "event-0" is the bottom row.
    for (int i = timeline.size() - 1; i >= 0; i--) {
      ReportStore.Entry e = timeline.get(i);
      rows.add(new ChatPanel.Row("event-" + i, text(p, "reports.event-" + e.kind()), Instant.ofEpochMilli(e.at()).toString(),
          Ui.item(Material.BOOK), List.of(new ChatPanel.Field(text(p, "panel.by"), ChatMenu.name(e.actor())), new ChatPanel.Field(text(p, "panel.note"), e.text())), List.of()));
    }
    List<ChatPanel.Control> controls = new ArrayList<>();
    controls.add(button(p, "note", "reports.note", Material.FEATHER, id.toString(), true));
    // The status button reads reopen for reports no longer open and resolve for open ones.
    controls.add(button(p, "status", !r.open(System.currentTimeMillis()) ? "reports.reopen" : "reports.resolve", Material.EMERALD, id.toString(), true));
    if (permission(p, "mute") && !off(Feature.MUTES)) {
      controls.add(button(p, "case-mute", "reports.mute", Material.LEAD, id.toString(), true));
      if (mute != null) controls.add(button(p, "case-unmute", "reports.unmute", Material.SHEARS, id.toString(), true));
    }
    return new ChatPanel.Data(text(p, "reports.case", "player", r.targetName()), text(p, "panel.history"), Material.BOOK, true, rows, fields, controls, List.of(back(p, "reports")), false);
  }

  /**
   * Read-only inventory snapshot: one row per non-empty slot, plus a button that opens the stored
   * chest view.
   */
  private ChatPanel.Data showcase(Player p, UUID id) {
    Showcase.Stored stored = id == null ? null : plugin.showcase().stored(id);
    if (stored == null) return empty(p, "showcase", "showcase-expired");
    List<ChatPanel.Row> rows = new ArrayList<>();
    for (int slot = 0; slot < stored.contents().length; slot++) {
      ItemStack item = stored.contents()[slot];
      if (item == null) continue;
      // Slots 0 to 44 are numbered from 1 as inventory slots; from 45 up they are numbered again
      // from 1 as equipment, so slot 45 is equipment slot 1.
      String label = text(p, slot >= 45 ? "panel.equipment-slot" : "panel.inventory-slot", "slot", slot >= 45 ? slot - 44 : slot + 1);
      var display = plugin.core().compat().platform().displayName(item);
      Ui.Icon icon = Ui.item(item).tooltip(display);
      if (item.hasItemMeta()) {
        var lore = plugin.core().compat().platform().lore(item.getItemMeta());
        // At most 7 lore lines are added to the tooltip.
        if (lore != null) for (var line : lore.stream().limit(7).toList()) icon.tooltip(line);
      }
      rows.add(new ChatPanel.Row("slot-" + slot, label, "", icon,
          List.of(new ChatPanel.Field(text(p, "panel.item"), display), new ChatPanel.Field(text(p, "panel.amount"), Integer.toString(item.getAmount()))), List.of()));
    }
    return new ChatPanel.Data(text(p, "showcase-inventory-title", "player", stored.owner()), text(p, "panel.read-only"),
        Material.CHEST, true, rows, List.of(), List.of(), List.of(button(p, "inventory-view", "panel.inventory-view", Material.CHEST, id.toString(), true)), false);
  }

  /**
   * Placeholder screen: the screen's title with a single message and no rows, fields or controls.
   */
  private ChatPanel.Data empty(Player p, String name, String key) {
    return new ChatPanel.Data(text(p, titleKey(name)), text(p, key), Material.PAPER, false, List.of(), List.of(), List.of(), List.of(), false);
  }

  /**
   * Plain button whose label is resolved from a language key; `handover` is passed through to the
   * renderer.
   */
  private ChatPanel.Control button(Player p, String id, String key, Material icon, String target, boolean handover) {
    return new ChatPanel.Control(id, text(p, key), icon, target, Kind.BUTTON, null, handover, null);
  }

  /**
   * Back buttons are buttons whose action id is the target screen's name, so `act` handles them
   * like navigation actions.
   */
  private ChatPanel.Control back(Player p, String target) {
    return button(p, target, "menu.back", Material.ARROW, "", true);
  }

  /**
   * Every text goes through the player's language; placeholders are passed as name and value
   * pairs, e.g. "player", name.
   */
  private String text(Player p, String key, Object... placeholders) { return plugin.lang().plain(p, key, placeholders); }

  /**
   * Title key per screen, used for both registration and empty screens; chat and history fall into
   * the default or their own case.
   */
  private static String titleKey(String name) {
    return switch (name) {
      case "ignored" -> "menu.ignored-title";
      case "moderation" -> "menu.moderation-title";
      case "mutes" -> "menu.mutes-title";
      case "reports","report" -> "reports.title";
      case "showcase" -> "panel.inventory";
      case "keywords" -> "menu.keywords-title";
      case "history" -> "history.title";
      default -> "menu.title";
    };
  }

  private static UUID uuid(String text) {
    // Null and malformed text both yield null, so callers only need one null check.
    try { return UUID.fromString(text); } catch (IllegalArgumentException | NullPointerException invalid) { return null; }
  }

  /** `report` deep links carry both the case and the page of its timeline. */
  private static UUID caseId(String arg) { return uuid(arg == null ? null : arg.split(":", 2)[0]); }
  /**
   * Page after the first colon, e.g. "uuid:4" gives 4 and "uuid:x" gives 0; a missing argument or
   * no colon gives 0.
   */
  private static int casePage(String arg) {
    return arg == null || !arg.contains(":") ? 0 : page(arg.substring(arg.indexOf(':') + 1));
  }

  /**
   * Parses a page number, clamping negatives to 0 and treating unparseable or null text as 0.
   */
  private static int page(String text) {
    try { return Math.max(0, Integer.parseInt(text)); } catch (NumberFormatException invalid) { return 0; }
  }}
