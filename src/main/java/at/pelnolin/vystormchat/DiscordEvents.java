/*
 * Listens for player join, quit, death and advancement events and builds markdown-escaped
 * arguments for each. It passes them to the Discord bridge's event method with a feature flag and
 * a language key, skipping vanished players and doing nothing while no bridge exists. register
 * must run first; death is wired through the core's staged event handling at the OBSERVE stage
 * rather than as a Bukkit handler. The class also acts as the bridge's host, supplying scheduling,
 * logging, language text, permission checks and player counts. Its show method delivers an inbound
 * Discord line to each eligible online player, then to the console and the chat log.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionDefault;

/**
 * Forwards join/leave/first-join/death/advancement events to the Discord bridge, and shows
 * Discord lines to players.
 *
 * <p>Player-controlled names are markdown-escaped; vanished players produce no public event.
 */
final class DiscordEvents implements Listener, DiscordBridge.Host {

  /**
   * Text that looks like an untranslated key (dotted lower-case words); such text is replaced
   * before it is posted.
   */
  private static final Pattern KEY = Pattern.compile("^[a-z0-9_]+(?:\\.[a-z0-9_]+)+$");

  private final ChatPlugin plugin;

  DiscordEvents(ChatPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Both paths are registered under the plugin owner: the annotated handlers with Bukkit's plugin
   * manager, and death through the core's stage registry.
   */
  void register() {
    plugin.getServer().getPluginManager().registerEvents(this, plugin.owner());
    plugin
        .core()
        .priority()
        .stages()
        .handle(plugin.owner(), PlayerDeathEvent.class, EventStage.OBSERVE, this::death);
  }

  private DiscordBridge bridge() {
    return plugin.discord();
  }

  /**
   * Names are escaped through DiscordText, so player-chosen characters are sent as literal text
   * rather than formatting.
   */
  private static String name(Player p) {
    return DiscordText.escapeMarkdown(p.getName());
  }

  /** Vanished players never produce public Discord activity. */
  private static boolean vanished(Player p) {
    // Any single metadata value that reads true counts, whichever plugin set it. No metadata means
    // the player is visible.
    for (MetadataValue meta : p.getMetadata("vanished")) {
      if (meta.asBoolean()) return true;
    }
    return false;
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void join(PlayerJoinEvent e) {
    DiscordBridge d = bridge();
    if (d == null || vanished(e.getPlayer())) return;
    // Settings are read on every event, so a reload applies from the next join. With first-join
    // inactive, a first-time player gets the ordinary join post instead.
    Settings s = plugin.service().settings();
    // First join takes precedence over the plain join event, so one arrival posts exactly once.
    if (!e.getPlayer().hasPlayedBefore() && s.active(Settings.Feature.DISCORD_FIRST_JOIN))
      d.event(Settings.Feature.DISCORD_FIRST_JOIN, "discord.events.first-join", "player", name(e.getPlayer()));
    else d.event(Settings.Feature.DISCORD_JOIN, "discord.events.join", "player", name(e.getPlayer()));
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void quit(PlayerQuitEvent e) {
    DiscordBridge d = bridge();
    if (d == null || vanished(e.getPlayer())) return;
    d.event(Settings.Feature.DISCORD_LEAVE, "discord.events.leave", "player", name(e.getPlayer()));
  }

  /**
   * Invoked by the core stage handler. The text comes from the Adventure death message when the
   * API provides it, otherwise from the legacy string. A null message in either form posts
   * nothing.
   */
  private void death(PlayerDeathEvent e) {
    DiscordBridge d = bridge();
    if (d == null || !plugin.service().settings().active(Settings.Feature.DISCORD_DEATH)) return;
    Player p = e.getEntity();
    if (vanished(p)) return;
    String deathText;
    try {
      Component message = e.deathMessage();
      if (message == null) // no death message: stay silent
      return;
      deathText = PlainTextComponentSerializer.plainText().serialize(message);
    } catch (NoSuchMethodError spigot) {
      // Reached when the server API lacks the Adventure accessor. Each section sign and the
      // character after it are removed, so "§cfell" becomes "fell".
      String legacy = e.getDeathMessage();
      if (legacy == null) return;
      deathText = legacy.replaceAll("\u00a7.", "");
    }
    // A blank message, or one still shaped like a raw translation key such as "death.attack.fall",
    // is replaced by a localized fallback rendered for the console. The name passed here is
    // unescaped because the whole result is escaped below.
    if (deathText.isBlank() || KEY.matcher(deathText.strip()).matches()) {
      deathText =
          plugin
              .lang()
              .plain(
                  Bukkit.getConsoleSender(),
                  "discord.events.death-plain",
                  "player",
                  p.getName());
    }
    // The player name and the message text are escaped separately, each exactly once.
    d.event(
        Settings.Feature.DISCORD_DEATH,
        "discord.events.death",
        "player",
        name(p),
        "message",
        DiscordText.escapeMarkdown(deathText));
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void advancement(PlayerAdvancementDoneEvent e) {
    DiscordBridge d = bridge();
    if (d == null || !plugin.service().settings().active(Settings.Feature.DISCORD_ADVANCEMENT))
      return;
    if (vanished(e.getPlayer())) return;
    // Reflective title resolution: any failure yields no event.
    String title = advancementTitle(e.getAdvancement());
    // Null covers a missing display block, announcements turned off and any reflective failure;
    // all of them post nothing.
    if (title == null) return;
    d.event(
        Settings.Feature.DISCORD_ADVANCEMENT,
        "discord.events.advancement",
        "player",
        name(e.getPlayer()),
        "advancement",
        DiscordText.escapeMarkdown(title));
  }

  /**
   * The advancement's human title, or null when it has no display block, when it opts out of chat
   * announcements, or when lookup fails. A blank or key-like title falls back to the last part of
   * the advancement key. Everything is reflective and guarded so that differing server APIs cannot
   * crash the plugin.
   */
  static String advancementTitle(Object advancement) {
    // Every lookup goes through call, which tries accessor names in order, so either naming of the
    // display API works.
    try {
      Object display = call(advancement, "getDisplay");
      if (display == null) return null;
      Object announce = call(display, "doesAnnounceToChat", "shouldAnnounceChat");
      // Only an explicit false suppresses the post. A null result, when neither accessor exists,
      // still lets it through.
      if (Boolean.FALSE.equals(announce)) return null;
      Object title = call(display, "title", "getTitle");
      // Adventure components are flattened to plain text. Any other title object falls back to
      // toString, and null to empty.
      String text =
          title instanceof Component c
              ? PlainTextComponentSerializer.plainText().serialize(c)
              : title == null ? "" : title.toString();
      if (text.isBlank() || KEY.matcher(text.strip()).matches()) {
        Object k = call(advancement, "getKey");
        String path =
            k instanceof org.bukkit.NamespacedKey nk ? nk.getKey() : "";
        // Example: key "story/mine_diamond" gives "mine diamond", then "Mine diamond". A key
        // ending in "/" gives an empty string, and therefore null.
        String pretty = path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
        return pretty.isEmpty() ? null : Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1);
      }
      // Colour codes are removed from a real title the same way as from legacy death messages.
      return text.replaceAll("\u00a7.", "");
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
      return null; // posts nothing rather than something wrong
    }
  }

  /**
   * Invokes the first public no-argument method found among the names. Missing names are skipped,
   * but exceptions thrown by an existing method propagate to the caller. Returns null when none of
   * the names exist, which callers treat as an absent value.
   */
  private static Object call(Object o, String... candidates) throws ReflectiveOperationException {
    for (String name : candidates) {
      try {
        java.lang.reflect.Method m = o.getClass().getMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
      } catch (NoSuchMethodException next) {
        /* try the next accessor */
      }
    }
    return null;
  }

  // --- Host SPI for the bridge --------------------------------------------------------------

  @Override
  public void async(Runnable r) {
    plugin.tasks().async(r);
  }

  @Override
  public void main(Runnable r) {
    plugin.tasks().now(r);
  }

  @Override
  public java.util.logging.Logger log() {
    return plugin.getLogger();
  }

  @Override
  public String text(String key, Object... p) {
    // Bridge text is always rendered for the console sender, so it follows the console's locale
    // rather than any player's.
    return plugin.lang().plain(Bukkit.getConsoleSender(), key, p);
  }

  @Override
  public boolean publicPermission(String permission) {
    // A permission counts as public only when it is registered and its default grants it to
    // everyone. An unregistered name, or any other default, gives false.
    org.bukkit.permissions.Permission p =
        Bukkit.getPluginManager().getPermission(permission);
    return p != null && p.getDefault() == PermissionDefault.TRUE;
  }

  @Override
  public java.nio.file.Path dataFolder() {
    return plugin.getDataFolder().toPath();
  }

  @Override
  public String environment(String name) {
    return System.getenv(name);
  }

  @Override
  public boolean pluginPresent(String name) {
    return Bukkit.getPluginManager().getPlugin(name) != null;
  }

  @Override
  public int onlinePlayers() {
    return Bukkit.getOnlinePlayers().size();
  }

  @Override
  public int maxPlayers() {
    return Bukkit.getMaxPlayers();
  }

  /**
   * Whether a player with the given permissions, world and profile reads the channel.
   */
  static boolean receives(
      Settings settings,
      Channel channel,
      java.util.function.Predicate<String> perm,
      String world,
      Profile prof) {
    // All three checks must pass: the predicate can read the channel, the world is one the channel
    // covers, and ChatService.listens accepts this profile for the channel.
    return channel.readable(perm)
        && channel.inWorld(world)
        && ChatService.listens(settings, prof, channel);
  }

  /**
   * Records a channel line that did not come through this server's chat (Discord, another server)
   * for the player and counts it in their tabs; the line to send, or null when their tab hides it.
   */
  static Component arrive(ChatPlugin plugin, Player p, Channel c, java.util.Set<String> tabKeys,
      String name, String text, Component rendered) {
    // The line is recorded before the tab check, so it stays in the player's history even when
    // their current tab hides it.
    plugin.recordLine(p.getUniqueId(), c.id(), name, text);
    ChatTabs tabs = plugin.tabs();
    if (tabs == null || !tabs.active()) return rendered;
    // hides is read before arrived updates the tab state for this line, and tabsChanged then
    // refreshes the player's view. A hidden line therefore still counts as arrived.
    boolean hide = tabs.hides(p.getUniqueId(), tabKeys, false, false);
    tabs.arrived(p.getUniqueId(), tabKeys, false, false, false);
    plugin.tabsChanged(p);
    if (hide) return null;
    return tabs.decorates() ? tabs.decorateChannelLine(p, c, rendered) : rendered;
  }

  @Override
  public void show(DiscordBridge.Line line, Component component, String plain) {
    Channel c = line.channel();
    Settings s = plugin.service().settings();
    Component rendered = plugin.service().clientTab(c, component);
    PlatformCompatInterface platformCompat = plugin.core().compat().platform();
    // Tab keys of the channel, plus the discord tab when one is configured.
    ChatTabs tabs = plugin.tabs();
    // A copy is made so that adding "discord" does not touch the set tabs returned. A null tabs
    // object yields an empty set; the discord key is added only when a Discord tab channel is
    // configured.
    java.util.Set<String> tabKeys = new java.util.LinkedHashSet<>(tabs == null ? java.util.Set.of() : tabs.keys(c));
    if (tabs != null && tabs.discordChannel() != null) tabKeys.add("discord");
    for (Player p : Bukkit.getOnlinePlayers()) {
      Profile prof = plugin.profiles().cached(p.getUniqueId());
      if (prof == null || prof.recovery) continue; // nothing reaches unknown or recovering profiles
      // Nobody receives a message from a Discord member they have ignored.
      if (s.ignoreEnabled && prof.ignoredDiscord.contains(line.authorId())) continue;
      if (!receives(s, c, p::hasPermission, p.getWorld().getName(), prof)) continue;
      Component shown = arrive(plugin, p, c, tabKeys, line.name(), line.text(), rendered);
      if (shown == null) continue;
      // Players who may ignore get hover text and a click that pre-fills the ignore command for
      // this Discord author. Everyone else gets the plain or tab-decorated line.
      platformCompat.sendMessage(p,
          s.ignoreEnabled && p.hasPermission("vystormchat.ignore")
              ? shown.hoverEvent(Component.text("/ignore discord:" + line.authorId()))
                  .clickEvent(ClickEvent.suggestCommand("/ignore discord:" + line.authorId()))
              : shown);
      // Runs only for players who were actually sent the line, because hidden or filtered players
      // left the loop earlier.
      plugin.service().keywordAlerts.notify(plugin, p, prof, line.text(), line.name(), c);
    }
    // The console gets the undecorated component and the chat log gets the plain text, once per
    // line no matter how many players saw it.
    if (s.consoleLog) platformCompat.sendMessage(Bukkit.getConsoleSender(), component);
    plugin.chatLog().log(c.id(), plain);
  }
}
