/*
 * The report store's rules: refused input, the per-reporter limit, the 100-entry history and the
 * pruning of stale closed reports (both archived first), and a bad reports.yml kept read-only until repaired.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

class ReportStoreTest {

    static final AtomicFilesInterface FILES = new AtomicFilesInterface() {
        @Override public void write(Path file, byte[] content) throws IOException { Files.write(file, content); }
        @Override public void write(Path file, YamlConfiguration yaml) throws IOException {
            write(file, yaml.saveToString().getBytes());
        }
    };

    static ReportStore store(Path file) {
        return new ReportStore(file, Logger.getLogger("test"), FILES);
    }

    static long archived(Path dir) throws IOException {
        Path archive = dir.resolve("report-archive");
        if (!Files.isDirectory(archive)) return 0;
        try (Stream<Path> files = Files.walk(archive)) { return files.filter(Files::isRegularFile).count(); }
    }

    @Test
    void limitsHistoryAndPruning() throws Exception {
        Path dir = Files.createTempDirectory("reports");
        ReportStore store = store(dir.resolve("reports.yml"));
        UUID bob = UUID.randomUUID(), staff = UUID.randomUUID();
        long now = 1_700_000_000_000L;
        assertEquals(ReportStore.Result.INVALID, store.submit(bob, "bob", bob, "bob", "me", now));
        assertEquals(ReportStore.Result.INVALID, store.submit(bob, "bob", staff, "carol", "bad\u0000", now));
        assertEquals(ReportStore.Result.INVALID, store.submit(bob, "bob", staff, "carol", "x".repeat(501), now));
        for (int i = 0; i < 10; i++, now += 60_000) {
            assertEquals(ReportStore.Result.SAVED, store.submit(bob, "bob", UUID.randomUUID(), "t" + i, "spam", now));
        }
        assertEquals(ReportStore.Result.PERSONAL_LIMIT, store.submit(bob, "bob", UUID.randomUUID(), "t10", "spam", now));
        UUID first = store.list(now).getLast().id();
        for (int i = 0; i < 100; i++) assertEquals(ReportStore.Result.SAVED, store.update(first, staff, "note", "n" + i, now));
        assertEquals(0, archived(dir));
        assertEquals(ReportStore.Result.SAVED, store.update(first, staff, "resolve", "done", now));
        assertEquals(1, store.get(first).history().size());
        assertEquals(1, archived(dir));
        assertFalse(store.get(first).open(now));
        // Sixty days on, the resolved report and the nine expired ones are archived and dropped.
        now += ReportStore.STALE + 1;
        assertEquals(ReportStore.Result.SAVED, store.submit(bob, "bob", UUID.randomUUID(), "t11", "spam", now));
        assertNull(store.get(first));
        assertEquals(11, archived(dir));
        assertEquals(1, store(dir.resolve("reports.yml")).list(now).size());
    }

    @Test
    void badFileStaysReadOnlyUntilRepaired() throws Exception {
        Path file = Files.createTempDirectory("reports").resolve("reports.yml");
        Files.writeString(file, "schema: 1\nreports:\n  not-a-uuid:\n    closed: false\n    created: 1\n");
        ReportStore store = store(file);
        assertTrue(store.unavailable());
        assertEquals(ReportStore.Result.UNAVAILABLE,
                store.submit(UUID.randomUUID(), "bob", UUID.randomUUID(), "carol", "spam", 1L));
        assertTrue(Files.readString(file).contains("not-a-uuid"));
        Files.writeString(file, "schema: 1\nreports: {}\n");
        store.reloadIfRepaired();
        assertFalse(store.unavailable());
        assertEquals(ReportStore.Result.SAVED,
                store.submit(UUID.randomUUID(), "bob", UUID.randomUUID(), "carol", "spam", 1L));
    }
}
