/*
 * Caches the profiles of online players in a concurrent map, loads them from one YAML file per
 * player and writes them back when dirty, doing file work on a single background thread. A missing
 * file gives a default profile. An unreadable file gives a recovery profile that refuses private
 * messages and ignores everyone. write skips recovery profiles and read-only ids, so a damaged
 * file is never overwritten. Callers fill the cache with load or get, call flush periodically,
 * unload a player when they leave and close at shutdown.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ProfileStore {
    private final Path folder;

    private final Logger log;

    private final ExecutorService io;

    /**
     * Profiles currently held. Changes to them are saved later through their dirty flags, not
     * written at once.
     */
    private final Map<UUID, Profile> online = new ConcurrentHashMap<>();

    /**
     * Ids whose unreadable file could not be backed up. Writes for them are skipped until a later
     * successful read removes the id.
     */
    private final Set<UUID> readOnly = ConcurrentHashMap.newKeySet();

    private final AtomicFilesInterface files;

    ProfileStore(Path folder, Logger log, AtomicFilesInterface files) {
        this(
                folder,
                log,
                Executors.newSingleThreadExecutor(( runnable) -> {
                    final Thread thread = new Thread(runnable, "VystormChat-profiles");
                    thread.setDaemon(true);
                    return thread;
                }),
                files
        );
    }

    ProfileStore(Path folder, Logger log, ExecutorService io, AtomicFilesInterface files) {
        this.folder = folder;this.files = files;

        this.log = log;
        this.io = io;
    }

    Path file(UUID id) {
        return folder.resolve(id + ".yml");
    }

    Profile read(UUID id) {
        Path file = file(id);
        // No file means a new player, so a default profile is returned without any error.
        if (Files.notExists(file)) return new Profile(id);
        try {
            Profile p=Profile.fromYaml(id, Files.readString(file, StandardCharsets.UTF_8));
            // A successful read lifts any earlier read-only mark.
            readOnly.remove(id);
            return p;
        } catch (Exception failure) {
            Path b=folder.resolve(id+".yml.corrupt-backup");
            // The bad file is copied to .yml.corrupt-backup only if no backup exists yet. If the
            // copy fails, the id becomes read-only and the log names the original file instead.
            try{if(!Files.exists(b))Files.copy(file,b);}catch(IOException ignored){readOnly.add(id);b=file;}
            log.log(Level.WARNING,"Chat profile "+file.getFileName()+" could not be read, kept as "+b.getFileName()+"; private delivery is held until recovery",failure);
            // With recovery set, ignores returns true for everyone and write skips the profile;
            // allowMessages(false) also refuses private messages.
            Profile recovery=new Profile(id);recovery.allowMessages(false);recovery.recovery=true;return recovery;
        }
    }

    void write(Profile profile) {
        if(profile.recovery||readOnly.contains(profile.id))return;
        try {
            files.write(file(profile.id), profile.toYaml().getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            // Re-marking dirty makes the next flush or unload try the save again. A profile that was
            // already unloaded or never cached goes back into the cache for that.
            profile.markDirty();
            online.putIfAbsent(profile.id, profile);
            log.log(Level.WARNING, "Could not save chat profile " + profile.id, failure);
        }
    }

    CompletableFuture<Profile> load(UUID id) {
        final Profile cached = online.get(id);
        if (cached != null) return CompletableFuture.completedFuture(cached);
        // computeIfAbsent gives concurrent callers a single shared instance even if two loads
        // race.
        return CompletableFuture.supplyAsync(
                () -> online.computeIfAbsent(id, this::read), io);
    }

    Profile get(UUID id) {
        // load answers a cached profile at once. On a cache miss the calling thread waits for the
        // read on io, so a save still queued there by unload is written before the file is read.
        return load(id).join();
    }

    Profile cached(UUID id) {
        return online.get(id);
    }

    Collection<Profile> all() {
        return online.values();
    }

    void unload(UUID id) {
        Profile profile = online.remove(id);
        // takeDirty runs before queuing, so a profile that is already clean is not written again.
        if (profile != null && profile.takeDirty()) io.execute(() -> write(profile));
    }

    void flush() {
        for (Profile profile : online.values())
            if (profile.takeDirty()) io.execute(() -> write(profile));
    }

    /**
     * A cached profile is changed in place and saved later by flush. An offline profile is read,
     * changed and written on io without entering the cache.
     */
    CompletableFuture<Void> edit(UUID id, Consumer<Profile> mutation) {
        final Profile cached = online.get(id);
        if (cached != null) {
            mutation.accept(cached);
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> {
            Profile profile = read(id);
            mutation.accept(profile);
            write(profile);
        }, io);
    }

    void close() {
        for (Profile profile : online.values())
            if (profile.takeDirty()) io.execute(() -> write(profile));
        // Shutdown comes after queuing, so the pending writes still run. If they take longer than
        // 10 seconds, the wait ends with only a warning.
        io.shutdown();
        try {
            if (!io.awaitTermination(10, TimeUnit.SECONDS))
                log.warning("Chat profiles took longer than 10 s to save");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
