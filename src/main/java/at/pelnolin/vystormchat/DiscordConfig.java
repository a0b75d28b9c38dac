/*
 * Reads the Discord section of the plugin configuration once, in the constructor, into immutable
 * fields: a map of channel links, default-filled text settings, checked webhook URLs, a token, a
 * clamped queue size and a blocked-user set. Each raw value goes through the static checkers
 * webhook and id, which return three kinds of result: the cleaned value, an empty string for
 * unset, or null for set but malformed. The constructor logs a warning on null and stores empty
 * instead. After construction, link and byDiscordId only read the fields, and NONE is an instance
 * built from no section at all.
 */
package at.pelnolin.vystormchat;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The parsed Discord configuration section.
 *
 * <p>Webhook URLs are secrets and are never allowed to end up in a {@link #toString()} or log line.
 * Anything malformed is reported and neutralised rather than failing startup, so a typo in one
 * channel cannot take the whole bridge down.
 */
final class DiscordConfig {

  /**
   * One Discord destination.
   *
   * @param channel the lower-case channel id
   * @param webhook outbound messages post here; empty disables outbound
   * @param discordId the Discord channel id the bot watches; empty disables inbound
   * @param allowRestricted the channel's allow-restricted setting
   */
  record Link(String channel, String webhook, String discordId, boolean allowRestricted) {

    /** True when this channel forwards players to Discord. */
    boolean hasWebhook() {
      return !webhook.isEmpty();
    }

    /** True when this channel forwards Discord to players. */
    boolean hasDiscordId() {
      return !discordId.isEmpty();
    }

    @Override
    public String toString() {
      // The webhook URL is a credential; describe, never reveal.
      return "Link["
          + channel
          + ", webhook="
          + (hasWebhook() ? "set" : "none")
          + ", discord-id="
          + discordId
          + ", allow-restricted="
          + allowRestricted
          + "]";
    }
  }

  // A Discord webhook URL.
  private static final Pattern WEBHOOK =
      Pattern.compile(
          "^https://(?:(?:canary|ptb)\\.)?discord(?:app)?\\.com/api(?:/v\\d{1,2})?/webhooks/\\d{5,21}/[\\w-]{10,200}$");
  // Plain-HTTP webhook to a loopback listener; only honoured when local webhooks are allowed.
  private static final Pattern LOCAL_WEBHOOK =
      Pattern.compile("^http://(?:127\\.0\\.0\\.1|localhost):\\d{2,5}/\\S+$");
  /**
   * Five to twenty-one digits. Used both for channel discord-id values and for blocked-users
   * entries.
   */
  private static final Pattern SNOWFLAKE = Pattern.compile("^\\d{5,21}$");

  static final String DEFAULT_AVATAR = "https://mc-heads.net/avatar/{uuid}/128";
  static final String DEFAULT_FORMAT =
      "<gray>[<#5865f2>Discord</#5865f2>]</gray> <white><name></white><dark_gray>:</dark_gray>"
          + " <message>";

  /** channel id to destination, in config order. */
  final Map<String, Link> links;

  final String avatar;
  final String webhookName;
  final String inboundFormat;
  final String eventsWebhook;
  final String reportsWebhook;
  /** invite.link; empty when unset. */
  final String invite;

  /** bot-token from the config; empty when unset. */
  final String configToken;

  /**
   * Read from a section, this is clamped to 10 through 5000. It is 200 when the section or the key
   * is missing.
   */
  final int queueSize;

  /** Discord user ids whose messages never reach the server. */
  final Set<String> blockedUsers;

  /**
   * Built with a null section and loopback off, so every field takes its fallback: no links, empty
   * webhooks and token, queue size 200, and the default avatar, name and format.
   */
  static final DiscordConfig NONE =
      new DiscordConfig(null, java.util.logging.Logger.getLogger("VystormChat"), false);

  /** Test hook for loopback webhooks. */
  static volatile boolean allowLocalForTests;

  /**
   * A null section is accepted and yields the same defaults as NONE. allowLocal is passed to every
   * webhook check, both for channels and for the events and reports webhooks.
   */
  DiscordConfig(ConfigurationSection s, java.util.logging.Logger log, boolean allowLocal) {
    var parsed = new LinkedHashMap<String, Link>();
    ConfigurationSection channels = s == null ? null : s.getConfigurationSection("channels");
    if (channels != null)
      for (String key : channels.getKeys(false)) {
        ConfigurationSection c = channels.getConfigurationSection(key);
        if (c == null) continue;
        // Keys are lower-cased with Locale.ROOT, the same way link does, so lookups ignore case.
        // Two keys that differ only in case end up as one map entry, and the later one replaces
        // the value.
        String id = key.toLowerCase(Locale.ROOT);
        String webhook = webhook(c.getString("webhook", ""), allowLocal);
        if (webhook == null) {
          log.warning(
              "discord.channels."
                  + key
                  + ".webhook is no Discord webhook URL; that channel sends nothing to Discord.");
          // A rejected webhook becomes empty rather than dropping the channel, so a valid
          // discord-id still keeps the channel working inbound.
          webhook = "";
        }
        String discordId = id(c.getString("discord-id", ""));
        if (discordId == null) {
          log.warning(
              "discord.channels."
                  + key
                  + ".discord-id must be the channel id (only digits); ignored.");
          discordId = "";
        }
        // Example: a malformed webhook with no discord-id leaves both empty, so the channel is
        // left out of links entirely.
        if (webhook.isEmpty() && discordId.isEmpty()) continue; // nothing usable configured
        parsed.put(id, new Link(id, webhook, discordId, c.getBoolean("allow-restricted", false)));
      }
    // The wrapped map is referenced only here, so links cannot change after construction.
    links = java.util.Collections.unmodifiableMap(parsed);

    avatar = text(s, "avatar", DEFAULT_AVATAR);
    webhookName = text(s, "webhook-name", "{name}");
    inboundFormat = text(s, "bot.format", DEFAULT_FORMAT);

    String ev = s == null ? "" : s.getString("events.webhook", "");
    var evChecked = webhook(ev, allowLocal);
    if (evChecked == null)
      log.warning(
          "discord.events.webhook is no Discord webhook URL; events use the default channel's webhook.");
    // Empty covers both unset and rejected, so readers of the field cannot tell them apart; only
    // the warning records a rejection.
    eventsWebhook = evChecked == null ? "" : evChecked;

    String re = s == null ? "" : s.getString("reports.webhook", "");
    var reChecked = webhook(re, allowLocal);
    if (reChecked == null)
      log.warning("discord.reports.webhook is no Discord webhook URL; reports are not sent.");
    reportsWebhook = reChecked == null ? "" : reChecked;

    invite = s == null ? "" : s.getString("invite.link", "").strip();
    configToken = s == null ? "" : s.getString("bot-token", "").strip();
    // Example: queue-size 3 becomes 10, 9000 becomes 5000, and 500 stays 500.
    queueSize = s == null ? 200 : Math.clamp(s.getInt("queue-size", 200), 10, 5000);

    var blocked = new HashSet<String>();
    // Entries are stripped before matching and stored stripped. Non-numeric or wrong-length
    // entries are dropped without a warning, and duplicates collapse in the set.
    if (s != null)
      for (String id : s.getStringList("blocked-users"))
        if (id != null && SNOWFLAKE.matcher(id.strip()).matches()) blocked.add(id.strip());
    blockedUsers = java.util.Collections.unmodifiableSet(blocked);
  }

  /**
   * Returns def both when the key is absent and when its value is blank, so an empty string in the
   * config never replaces a default. A non-blank value is returned unstripped.
   */
  private static String text(ConfigurationSection s, String path, String def) {
    String v = s == null ? null : s.getString(path);
    return v == null || v.isBlank() ? def : v;
  }

  /**
   * A usable webhook URL, or null when the configured value is neither empty nor well-formed
   * ({@code "https"} unless loopback webhooks are allowed).
   */
  static String webhook(String raw, boolean allowLocal) {
    // Null and whitespace-only input count as unset and give empty, so only a present but
    // malformed value reaches the null result.
    String v = raw == null ? "" : raw.strip();
    if (v.isEmpty()) return "";
    // The strict https pattern must match the whole stripped string. Plain-HTTP loopback URLs pass
    // only when allowLocal is true.
    if (WEBHOOK.matcher(v).matches() || (allowLocal && LOCAL_WEBHOOK.matcher(v).matches()))
      return v;
    return null;
  }

  /** A Discord snowflake, or null when the value is set but is not an id. */
  static String id(String raw) {
    // Follows the same empty-versus-null contract as webhook, so callers can warn only on a set
    // but invalid value.
    String v = raw == null ? "" : raw.strip();
    if (v.isEmpty()) return "";
    return SNOWFLAKE.matcher(v).matches() ? v : null;
  }

  /** The destination for a channel id, or null. */
  Link link(String channel) {
    // Lower-cases the same way the constructor did, so "Global" finds the entry stored under
    // "global". Null in gives null out.
    return channel == null ? null : links.get(channel.toLowerCase(Locale.ROOT));
  }

  /** The channel that listens to a given Discord channel id, or null. */
  Link byDiscordId(String discordId) {
    // Scans the links linearly in config order, so when two channels share a Discord id the first
    // configured one is returned.
    if (discordId == null) return null;
    for (Link l : links.values()) if (l.discordId().equals(discordId)) return l;
    return null;
  }

  @Override
  public String toString() {
    // Secrets stay out: webhooks and the token are described, never revealed.
    return "DiscordConfig["
        + "links="
        + links.values()
        + ", events-webhook="
        + (eventsWebhook.isEmpty() ? "none" : "set")
        + ", reports-webhook="
        + (reportsWebhook.isEmpty() ? "none" : "set")
        + ", bot-token="
        + (configToken.isEmpty() ? "none" : "set")
        + ", queue-size="
        + queueSize
        + "]";
  }
}
