/*
 * Holds active mutes in a map that load() replaces as a whole and that mute/unmute/active change
 * in place. Alongside it sits a 30-day audit list of moderation changes, merged into report
 * timelines by timeline(). There are two write paths. save() queues a full write after memory has
 * already changed. changeDurably() writes a candidate snapshot first and applies it to memory only
 * if that write succeeds. writeLock serializes both paths and reloads, and a failed load sets
 * readOnly, which blocks every write until reloadIfRepaired() loads cleanly.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Persistent mutes: one map player -> mute, persisted to {@code mutes.yml}. Enforcement is
 * fast: a volatile flag and a ConcurrentHashMap, no I/O in the chat path. Permanent or
 * timed; mutes survive server restarts.
 */
final class MuteStore {
  /** One mute: who, when, until when (0 = permanent), why, by which admin. */
  record Mute(UUID player, String name, long since, long until, String reason, String by,
      boolean checkExemption) {
    /**
     * For mutes that never consult the exempt permission.
     */
    Mute(UUID player, String name, long since, long until, String reason, String by) {
      this(player, name, since, until, reason, by, false); // without the exemption check
    }

    boolean permanent() {
      // An until of 0 or below means permanent.
      return until <= 0;
    }

    boolean active(long now) {
      // A timed mute ends exactly at until: when now == until it is already inactive.
      return permanent() || now < until;
    }

    long remaining(long now) {
      // Gives -1 for a permanent mute. With until=10_000 and now=7_000 it gives 3_000, and once
      // until has passed it gives 0.
      return permanent() ? -1 : Math.max(0, until - now);
    }
  }

  private final Path file;
  private final Logger log;
  private final Executor io;
  private final AtomicFilesInterface files;
  /**
   * volatile because load() swaps in a whole new map; readers use whichever map was current when
   * they looked.
   */
  private volatile Map<UUID, Mute> mutes = new ConcurrentHashMap<>();

  /** Serializes writes; readOnly marks a corrupt file that must never be overwritten. */
  private final Object writeLock = new Object();
  private volatile boolean readOnly;

  MuteStore(Path file, Logger log, Executor io, AtomicFilesInterface files) {
    this.file = file;
    this.files = files;
    this.log = log;
    this.io = io;
  }

  void load() {
    // A missing file leaves the current mutes, audit and readOnly as they are.
    if (Files.notExists(file)) return;
    // Built apart and published only at the end, so a failure partway through leaves the previous
    // mutes and audit in place.
    Map<UUID, Mute> loaded = new ConcurrentHashMap<>();
    try {
      YamlConfiguration yaml = new YamlConfiguration();
      yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
      ConfigurationSection section = yaml.getConfigurationSection("mutes");
      // Other top-level keys without a mutes section count as corruption, while a completely empty
      // file is a valid empty store.
      if (section == null && !yaml.getKeys(false).isEmpty()) throw new IOException("Missing mutes section");
      if (section == null) {
        mutes = loaded;
        audit = List.of();
        readOnly = false;
        return;
      }
      long now = System.currentTimeMillis();
      for (String key : section.getKeys(false)) {
        ConfigurationSection entry = section.getConfigurationSection(key);
        // Unlike the counts file, any malformed entry fails the whole load.
        if (entry == null) throw new IOException("Invalid mute entry");
        UUID id;
        try {
          id = UUID.fromString(key);
        } catch (IllegalArgumentException invalid) {
          throw new IOException("Invalid mute UUID", invalid);
        }
        // A missing since defaults to load time, a missing until to 0 (permanent), and a missing
        // name to the UUID key.
        Mute mute = new Mute(id, entry.getString("name", key), entry.getLong("since", now),
            entry.getLong("until", 0), entry.getString("reason", ""), entry.getString("by", ""),
            entry.getBoolean("check-exemption", false));
        // Expired mutes are dropped here, so the next write also removes them from the file.
        if (mute.active(now)) loaded.put(id, mute);
      }
      List<Audit> history = new ArrayList<>();
      for (Map<?, ?> entry : yaml.getMapList("history")) {
        // A missing or non-numeric "at" throws, and the catch below treats it as a corrupt file.
        long time = ((Number) entry.get("at")).longValue();
        // 30 days is 2_592_000_000 ms; older history is not kept. Each kept change is rebuilt as
        // an "outcome" entry.
        if (now - time < 30L * 24 * 60 * 60 * 1000) {
          history.add(new Audit(UUID.fromString((String) entry.get("target")),
              new ReportStore.Entry(time, UUID.fromString((String) entry.get("actor")), "outcome", (String) entry.get("text"))));
        }
      }
      audit = List.copyOf(history);
      mutes = loaded;
      readOnly = false;
    } catch (Exception broken) {
      // mutes and audit keep whatever they held before this load; at startup that is empty.
      readOnly = true;
      Path backup = file.resolveSibling(file.getFileName() + ".corrupt-backup");
      try {
        // Copied rather than moved, so mutes.yml stays in place for repair and reloadIfRepaired().
        // The fixed backup name keeps only the first corrupt copy.
        if (!Files.exists(backup)) Files.copy(file, backup);
      } catch (IOException copyFailed) {
        backup = file;
      }
      log.log(Level.SEVERE, "mutes.yml could not be read and was kept as " + backup.getFileName()
          + "; starting without mutes. Repair mutes.yml and run /vchat reload to resume durable moderation changes.", broken);
    }
  }

  boolean unavailable() {
    return readOnly;
  }

  void reloadIfRepaired() {
    synchronized (writeLock) {
      // Runs under writeLock so a reload cannot interleave with a durable change or a save. Only a
      // clean load clears readOnly.
      if (readOnly && Files.isRegularFile(file)) load();
    }
  }

  /**
   * When false, every active() lookup returns null, but list() still reports stored mutes.
   */
  private volatile boolean enabled = true;

  void enabled(boolean on) {
    enabled = on;
  }

  /** The active mute or null; expired entries are removed on the fly. */
  Mute active(UUID player, long now) {
    if (!enabled) return null;
    Mute mute = mutes.get(player);
    if (mute == null) return null;
    if (mute.active(now)) return mute;
    // remove(key, value) succeeds only if the map still holds this expired mute, so a new mute
    // stored concurrently survives. Only the thread that removed it queues a save.
    if (mutes.remove(player, mute)) save();
    return null;
  }

  /** {@link #active(UUID, long)} honouring the per-mute exemption: null for an exempt sender on a flagged mute. */
  Mute active(Player player, long now) {
    Mute mute = active(player.getUniqueId(), now);
    // The permission is checked only for mutes flagged checkExemption; unflagged mutes apply to
    // everyone.
    return mute != null && mute.checkExemption() && player.hasPermission("vystormchat.mute.exempt") ? null : mute;
  }

  void mute(Mute mute) {
    // Taking the lock keeps this put from landing between changeDurably's snapshot and its apply.
    synchronized (writeLock) {
      mutes.put(mute.player(), mute);
    }
    // The queued save reads the map when it runs, not as it was here.
    save();
  }

  Mute unmute(UUID player) {
    Mute removed;

    synchronized (writeLock) {
      removed = mutes.remove(player);
    }

    if (removed != null) save();
    return removed;
  }

  List<Mute> list(long now) {
    List<Mute> list = new ArrayList<>();

    for (Mute mute : mutes.values()) {
      if (mute.active(now)) list.add(mute);
    }

    // Soonest-ending first, permanent mutes last, and ties ordered by name: b@5000, a@5000 and a
    // permanent mute sort as a, b, permanent.
    list.sort(Comparator.comparingLong((Mute mute) -> mute.permanent() ? Long.MAX_VALUE : mute.until())
        .thenComparing(Mute::name));
    return list;
  }

  private record Audit(UUID target, ReportStore.Entry entry) {}

  /**
   * Never mutated, only replaced whole by load() and changeDurably().
   */
  private volatile List<Audit> audit = List.of();

  /** A report's history merged with the durable 30-day moderation changes for its target. */
  List<ReportStore.Entry> timeline(ReportStore.Report report) {
    List<ReportStore.Entry> entries = new ArrayList<>(report.history());
    for (Audit change : audit)
      if (change.target().equals(report.target())) entries.add(change.entry());
    // The sort is stable and keyed on time alone, so entries with equal timestamps keep their
    // insertion order: report history before audit changes.
    entries.sort(Comparator.comparingLong(ReportStore.Entry::at));
    return entries;
  }

  String toYaml() {
    return toYaml(mutes, audit);
  }

  private String toYaml(Map<UUID, Mute> values, List<Audit> history) {
    YamlConfiguration yaml = new YamlConfiguration();
    yaml.createSection("mutes"); // an empty store still writes its block, so a human editing the file sees it
    // The history key is omitted when there are no changes.
    if (!history.isEmpty())
      yaml.set("history", history.stream()
          .map(change -> Map.of("target", change.target().toString(), "actor", change.entry().actor().toString(),
              "at", change.entry().at(), "text", change.entry().text())).toList());
    for (Mute mute : values.values()) {
      String path = "mutes." + mute.player();
      yaml.set(path + ".name", mute.name());
      yaml.set(path + ".since", mute.since());
      yaml.set(path + ".until", mute.until());
      yaml.set(path + ".reason", mute.reason());
      // Written only when true; load() defaults a missing key to false.
      if (mute.checkExemption()) yaml.set(path + ".check-exemption", true);
      yaml.set(path + ".by", mute.by());
    }
    return yaml.saveToString();
  }

  /** Persist a staff change before exposing it; the in-memory state is untouched on failure. */
  boolean changeDurably(UUID player, Mute replacement) {
    return changeDurably(player, replacement, null);
  }

  boolean changeDurably(UUID player, Mute replacement, ReportStore.Entry entry) {
    synchronized (writeLock) {
      // A read-only store refuses the change, and the caller sees false with nothing applied.
      if (readOnly) return false;
      // A copy, so a failed write leaves the live map untouched.
      Map<UUID, Mute> next = new HashMap<>(mutes);
      if (replacement == null) next.remove(player); else next.put(player, replacement);
      long now = System.currentTimeMillis();
      ArrayList<Audit> history = new ArrayList<>(audit);
      // Changes 30 days old or older are pruned on every durable change, the same cutoff load()
      // uses.
      history.removeIf(change -> now - change.entry().at() >= 30L * 24 * 60 * 60 * 1000);
      if (entry != null) history.add(new Audit(player, entry));
      try {
        files.write(file, toYaml(next, history).getBytes(StandardCharsets.UTF_8));
      } catch (IOException failed) {
        log.log(Level.WARNING, "Could not save moderation change", failed);
        return false;
      }
      // Reached only after the file holds the new state, so memory never shows a change that is
      // not on disk.
      audit = List.copyOf(history);
      if (replacement == null) mutes.remove(player); else mutes.put(player, replacement);
      return true;
    }
  }

  /** Write mutes.yml off the calling thread (the ConcurrentHashMap read is safe). */
  void save() {
    // There is no dirty tracking here: every call queues a full rewrite.
    io.execute(this::saveNow);
  }

  /** Actual write. */
  void saveNow() {
    // While read-only, in-memory changes from mute/unmute/active stay in memory only.
    if (readOnly) return;
    synchronized (writeLock) {
      try {
        files.write(file, toYaml().getBytes(StandardCharsets.UTF_8));
      } catch (IOException failed) {
        log.log(Level.WARNING, "Could not save mutes.yml", failed);
      }
    }
  }
}
