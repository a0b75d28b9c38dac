/*
 * Keeps a running message count per player in a concurrent map, fed by count() from the chat path
 * and read back by messages() and top(). Every counted message sets a dirty flag. flush() queues
 * saveNow() on the io executor only while that flag is set, and saveNow() writes toYaml() under
 * writeLock. load() clears the map, so it must run before counting starts. fromYaml and toYaml
 * share the players.<uuid>.name / players.<uuid>.messages layout.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persistent message totals per sender, ranked by {@link #top(int)}. Only messages in
 * non-group channels without a read permission or a forwarded command count, so the
 * ranking can never be inflated by talking into a permission-gated channel. Entries
 * survive quits (the stored name keeps the ranking readable offline).
 */
final class MessageCounts {
  private final Path file;
  private final Logger log;
  private final Executor io;
  private final AtomicFilesInterface files;

  /** One persistent ranking standing. */
  record Standing(UUID player, String name, long messages) {}

  private static final class Entry {
    /** Last known name; volatile so an asynchronous ranking sort reads it safely. */
    volatile String name;

    /** The running counter; atomic for the same reason. */
    final AtomicLong messages = new AtomicLong();
  }

  private final Map<UUID, Entry> players = new ConcurrentHashMap<>();
  private final AtomicBoolean dirty = new AtomicBoolean();

  /** Same purpose as in {@link MuteStore}: one save at a time. */
  private final Object writeLock = new Object();

  /**
   * Set only by load() when parsing fails; saveNow() then returns at once, so counts stay in
   * memory only.
   */
  private volatile boolean readOnly;

  MessageCounts(Path file, Logger log, Executor io, AtomicFilesInterface files) {
    this.file = file;
    this.log = log;
    this.io = io;
    this.files = files;
  }

  /**
   * True when this channel's messages count: not a group channel, no read permission and
   * no forwarded command. A permission-gated channel never counts.
   */
  static boolean counts(Channel channel) {
    // A null channel never counts. A public channel with any non-empty read permission also never
    // counts, whatever its other settings.
    return channel != null && !channel.scope().group()
        && channel.readPermission().isEmpty() && channel.forwardCommand().isEmpty();
  }

  /** Count one message if its channel counts. */
  void count(UUID player, String name, Channel channel) {
    // Dropped messages leave the dirty flag alone, so flush() stays a no-op for them.
    if (player == null || !counts(channel)) return;
    // computeIfAbsent gives two concurrent first messages from one player the same Entry, so
    // neither increment is lost.
    Entry entry = players.computeIfAbsent(player, id -> new Entry());
    // A null name keeps the last known name instead of erasing it.
    if (name != null) entry.name = name;
    entry.messages.incrementAndGet();
    dirty.set(true);
  }

  long messages(UUID player) {
    Entry entry = players.get(player);
    return entry == null ? 0L : entry.messages.get();
  }

  /** The top {@code limit} standings by messages, ties alphabetical by name. */
  List<Standing> top(int limit) {
    List<Standing> standings = new ArrayList<>();
    // ConcurrentHashMap.forEach is weakly consistent: counts arriving during the scan may or may
    // not be included. Zero counts are skipped. An unnamed player shows as the first 8 characters
    // of the UUID string, for example "123e4567".
    players.forEach((id, entry) -> {
      long messages = entry.messages.get();
      String name = entry.name;
      if (messages > 0) {
        standings.add(new Standing(id, name == null ? id.toString().substring(0, 8) : name, messages));
      }
    });
    // Highest first, with ties compared case-insensitively: A=10, b=10, C=5 ranks A, b, C.
    standings.sort(Comparator.comparingLong(Standing::messages).reversed()
        .thenComparing(Standing::name, String.CASE_INSENSITIVE_ORDER));
    // When limit covers every standing, the sorted list itself is returned. Otherwise an immutable
    // copy of the first limit entries is returned. A negative limit makes subList throw.
    return standings.size() <= limit ? standings : List.copyOf(standings.subList(0, limit));
  }

  /**
   * Load from the counts file. An unreadable file is moved aside to a backup and the
   * ranking starts empty this session, but nothing is written again until the next
   * restart -- an empty ranking must not be able to overwrite a (possibly hand-repairable)
   * history.
   */
  void load() {
    players.clear();
    if (!Files.isRegularFile(file)) return;
    try {
      YamlConfiguration yaml = new YamlConfiguration();
      yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
      fromYaml(yaml);
    } catch (Exception broken) {
      // Cleared again because fromYaml may already have put some entries before the exception.
      players.clear();
      // Never written to again until the next restart: an empty ranking must never
      // overwrite the original.
      readOnly = true;
      // The millisecond suffix gives every failed load its own backup name, so earlier backups are
      // not replaced.
      Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
      try {
        Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException moveFailed) {
        // If the move fails, the log names the original file, which stays where it was.
        backup = file;
      }
      log.log(Level.SEVERE, file.getFileName() + " could not be read and was kept as " + backup.getFileName()
          + "; message counting starts empty and is not saved until the next restart.", broken);
    }
  }

  void fromYaml(YamlConfiguration yaml) {
    ConfigurationSection section = yaml.getConfigurationSection("players");
    if (section == null) return;
    for (String key : section.getKeys(false)) {
      ConfigurationSection saved = section.getConfigurationSection(key);
      // Keys that are plain values rather than sections are ignored.
      if (saved == null) continue;
      UUID id;
      try {
        id = UUID.fromString(key);
      } catch (IllegalArgumentException skipped) {
        continue; // one hand-edited bad uuid loses only its own line, not the whole ranking
      }
      Entry entry = new Entry();
      entry.name = saved.getString("name");
      // A missing count reads as 0, and a negative stored count is clamped to 0.
      entry.messages.set(Math.max(0L, saved.getLong("messages", 0L)));
      players.put(id, entry);
    }
  }

  String toYaml() {
    YamlConfiguration yaml = new YamlConfiguration();
    players.forEach((id, entry) -> {
      // An unknown name is left out, so fromYaml reads it back as null and top() falls back to the
      // UUID prefix.
      if (entry.name != null) yaml.set("players." + id + ".name", entry.name);
      yaml.set("players." + id + ".messages", entry.messages.get());
    });
    return yaml.saveToString();
  }

  boolean dirty() {
    return dirty.get();
  }

  /** Queue a save if anything changed. */
  void flush() {
    // Several flushes may queue several saves, but the later ones find dirty already cleared and
    // return without writing.
    if (dirty.get()) io.execute(this::saveNow);
  }

  /** Write the file now. */
  void saveNow() {
    if (readOnly) return;
    synchronized (writeLock) {
      // Cleared before writing, so increments during the write mark the counts dirty again.
      if (!dirty.getAndSet(false)) return;
      try {
        files.write(file, toYaml().getBytes(StandardCharsets.UTF_8));
      } catch (IOException failed) {
        dirty.set(true); // so the next flush retries
        log.log(Level.WARNING, "Could not save " + file.getFileName(), failed);
      }
    }
  }
}
