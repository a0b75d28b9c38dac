/*
 * Profile: read back (lowercased, malformed dropped, defaults, not dirty), Discord notices, keyword limits.
 * ProfileStore: a rejoin waits for the save still queued, a failed save is kept and retried.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

/**
 * Checks Profile directly on YAML text and keyword calls, then checks ProfileStore with its own
 * single-thread executor and an AtomicFilesInterface whose byte write can be made to fail. The
 * store test blocks that executor with a latch, so the save queued by unload is still pending when
 * the profile is requested again. It then flips the broken flag so a save fails, and close, run
 * with writes working again, must still put the change on disk.
 */
class ProfileTest {

    @Test
    void readsBackWhatItWritesAndDropsMalformedEntries() throws Exception {
        UUID id = new UUID(0, 1), other = new UUID(0, 2);
        // Traced: "Trade" reads back as trade, the ignored list keeps the trimmed UUID and drops
        // "nope", and ' gold   ore ' and GOLD ORE both become "gold ore", kept once, while x is
        // dropped.
        Profile profile = Profile.fromYaml(id, "focus: Trade\nleft: [Global]\nignored: [' " + other + " ', nope]\n"
                + "mention-sound: false\nkeywords: [' gold   ore ', GOLD ORE, x]\ndiscord-notices: {global: hook, Bad: x}\n");
        assertEquals("trade", profile.focus());
        assertEquals(Set.of("global"), profile.left);
        assertEquals(Set.of(other), profile.ignored);
        assertFalse(profile.keywordSound());
        assertEquals(List.of("gold ore"), profile.keywords());
        // Loading does not mark the profile dirty, so an unchanged profile has nothing to save.
        assertFalse(profile.takeDirty());
        // Global already records hook, so only a different hook counts as a first post, and
        // recording it marks the profile dirty.
        assertFalse(profile.firstDiscordPost("global", "hook"));
        assertTrue(profile.firstDiscordPost("global", "other") && profile.takeDirty());
        profile.spy(true);
        // Writing, reading back and writing again must give the same text, spy flag included.
        assertEquals(profile.toYaml(), Profile.fromYaml(id, profile.toYaml()).toYaml());
    }

    @Test
    void keywordListLimits() {
        Profile profile = new Profile(new UUID(0, 3));
        // With a limit argument of 0, one keyword is taken and a second is refused.
        assertTrue(profile.addKeyword("ab", 0));
        assertFalse(profile.addKeyword("cd", 0));
        // At limit 5, ' a ' is refused once it is trimmed, and AB is refused because it matches
        // the stored ab.
        assertFalse(profile.addKeyword(" a ", 5));
        assertFalse(profile.addKeyword("AB", 5));
        // Thirty adds at limit 50 still stop at 20 keywords.
        for (int i = 0; i < 30; i++) profile.addKeyword("kw" + i, 50);
        assertEquals(20, profile.keywords().size());
        // Removal trims and lowercases, so " KW0 " removes kw0, and the second removal finds
        // nothing.
        assertTrue(profile.removeKeyword(" KW0 "));
        assertFalse(profile.removeKeyword("kw0"));
    }

    @Test
    void storeKeepsChangesWhoseSaveIsQueuedOrFailed() throws Exception {
        AtomicBoolean broken = new AtomicBoolean();
        AtomicFilesInterface files = new AtomicFilesInterface() {
            @Override public void write(Path file, byte[] content) throws IOException {
                if (broken.get()) throw new IOException("disk full");
                Files.write(file, content);
            }
            @Override public void write(Path file, YamlConfiguration yaml) {
                throw new UnsupportedOperationException();
            }
        };
        ExecutorService io = Executors.newSingleThreadExecutor();
        ProfileStore store = new ProfileStore(Files.createTempDirectory("profiles"), Logger.getAnonymousLogger(), io, files);
        UUID bob = new UUID(0, 5), carl = new UUID(0, 6);
        store.get(bob).allowMessages(false);
        CountDownLatch hold = new CountDownLatch(1);
        // Occupies the only io thread until hold opens, so the save that unload queues cannot run
        // yet.
        io.execute(() -> { try { hold.await(); } catch (InterruptedException stop) { } });
        store.unload(bob);
        // get runs on another thread because it is expected to wait for the queued save; the 200
        // ms sleep lets it reach that wait before the latch opens.
        CompletableFuture<Profile> rejoined = CompletableFuture.supplyAsync(() -> store.get(bob));
        Thread.sleep(200);
        hold.countDown();
        assertFalse(rejoined.join().allowMessages());
        // From here carl's save fails on write, yet get must still return the profile with the
        // change.
        broken.set(true);
        store.get(carl).allowMessages(false);
        store.unload(carl);
        assertFalse(store.get(carl).allowMessages());
        broken.set(false);
        // close runs with writes working again, and the file it writes must read back with
        // allowMessages false.
        store.close();
        assertFalse(Profile.fromYaml(carl, Files.readString(store.file(carl))).allowMessages());
    }
}
