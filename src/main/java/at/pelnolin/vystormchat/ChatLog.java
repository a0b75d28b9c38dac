package at.pelnolin.vystormchat;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The optional chat log.
 *
 * <p>One line per event and a file per day; a day that grows past the size cap continues in a new
 * part with a counting suffix. Writing happens on its own daemon thread draining a bounded queue, so
 * logging never blocks the caller.
 */
final class ChatLog {

    /** The file name embeds a date, so only files with a parseable one are ours and eligible for cleanup. */
    private static final Pattern NAME = Pattern.compile("chat-(\\d{4}-\\d{2}-\\d{2})(?:\\.(\\d+))?\\.log");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** timestamp millis, channel, line */
    private final BlockingQueue<String[]> queue = new LinkedBlockingQueue<>(100_000);

    private final Path folder;
    private final Logger log;
    private final ZoneId zone;

    private volatile boolean enabled;
    private volatile long maxBytes;
    private volatile int keepDays;
    private Thread thread;
    private volatile boolean running;

    /**
     * The writer state is used only by the writer thread and is not synchronized.
     */
    private BufferedWriter writer;
    private LocalDate day;
    private int part;
    private long written;

    ChatLog(Path folder, Logger log, ZoneId zone) {
        this.folder = folder;
        this.log = log;
        this.zone = zone;
    }

    /** @param maxMegabytes a day above this opens a new part instead of growing past it */
    void configure(boolean enabled, double maxMegabytes, int keepDays) {
        this.enabled = enabled;
        // The cap never drops below 64 KiB. For example, 0.5 gives 524288 bytes, and 0.01 gives
        // 10485, which is raised to 65536.
        this.maxBytes = Math.max(64 * 1024L, (long) (maxMegabytes * 1024 * 1024));
        // A negative value becomes 0, which turns cleanup off.
        this.keepDays = Math.max(0, keepDays);
    }

    boolean enabled() {
        return enabled;
    }

    /** Starts the writer thread, once. */
    synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::run, "VystormChat-log");
        thread.setDaemon(true);
        thread.start();
    }

    /** Never blocks: a full queue drops the line. */
    void log(String type, String line) {
        if (!enabled) {
            return;
        }
        // The time is taken when the line is queued, not when it is written. Line breaks become
        // spaces so each entry stays on one line.
        if (!queue.offer(new String[]{ String.valueOf(System.currentTimeMillis()), type,
                line.replace('\n', ' ').replace('\r', ' ') })) {
            log.warning("Chat log queue is full, a line was not written");
        }
    }

    private void run() {
        long lastCleanup = 0;
        while (running || !queue.isEmpty()) {
            try {
                // The one-second timeout lets the loop recheck running, flush and clean up even
                // when no lines arrive.
                String[] entry = queue.poll(1, TimeUnit.SECONDS);
                if (entry != null) {
                    write(entry);
                    // Up to 500 more entries are written before each flush. Each stays queued until
                    // its turn, so a failed write loses only its own line.
                    String[] next;
                    for (int n = 0; n < 500 && (next = queue.poll()) != null; n++) {
                        write(next);
                    }
                }
                if (writer != null) {
                    writer.flush();
                }
                long now = System.currentTimeMillis();
                // Cleanup runs at most once an hour. Because lastCleanup starts at 0, the first
                // pass cleans up right away.
                if (now - lastCleanup > 60 * 60 * 1_000L) {
                    lastCleanup = now;
                    cleanup(LocalDate.now(zone));
                }
            } catch (InterruptedException interrupted) {
                // An interrupt while still running is ignored.
                if (!running) {
                    break;
                }
            } catch (IOException failed) {
                log.log(Level.WARNING, "Could not write the chat log", failed);
                // The writer is closed, so the next write reopens the same day and part.
                closeWriter();
            }
        }
        // Writes whatever is still queued after the loop ends, for example after an interrupt
        // broke out of it.
        try {
            String[] entry;
            while ((entry = queue.poll()) != null) {
                write(entry);
            }
        } catch (IOException failed) {
            log.log(Level.WARNING, "Could not write the chat log", failed);
        }
        closeWriter();
    }

    void write(String[] entry) throws IOException {
        Instant when = Instant.ofEpochMilli(Long.parseLong(entry[0]));
        LocalDate date = LocalDate.ofInstant(when, zone);
        // For example, "14:03:07 [global] hello", in the configured zone.
        String line = TIME.format(when.atZone(zone)) + " [" + entry[1] + "] " + entry[2] + System.lineSeparator();
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        // The day comes from the entry's timestamp, so a line queued before midnight still goes
        // into that day's file.
        if (writer == null || !date.equals(day)) {
            open(date, false);
        } else if (written + bytes.length > maxBytes && written > 0) {
            open(date, true);
        }
        writer.write(line);
        written += bytes.length;
    }

    private void open(LocalDate date, boolean full) throws IOException {
        closeWriter();
        Files.createDirectories(folder);
        if (!date.equals(day)) {
            day = date;
            part = 0;
        } else if (full) {
            part++;
        }
        // Existing parts are skipped until one is under the cap. For example, if parts 0 and 1 are
        // full after a restart, writing appends to part 2.
        for (;;) {
            Path file = folder.resolve(fileName(date, part));
            long size = Files.isRegularFile(file) ? Files.size(file) : 0L;
            if (size < maxBytes) {
                written = size;
                writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return;
            }
            // The existing part is already full, so the next one is tried.
            part++;
        }
    }

    /** Part zero carries no suffix. */
    static String fileName(LocalDate date, int part) {
        // For example, part 0 is "chat-<date>.log" and part 2 is "chat-<date>.2.log". LocalDate
        // prints as yyyy-MM-dd, which matches NAME.
        return "chat-" + date + (part > 0 ? "." + part : "") + ".log";
    }

    /** Flushes the buffered writer so a test can read what was logged. */
    void flushForTest() throws IOException {
        if (writer != null) {
            writer.flush();
        }
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    /** Deletes day files older than the retention window; everything else in the folder is left alone. */
    void cleanup(LocalDate today) {
        int keep = keepDays;
        if (keep <= 0 || !Files.isDirectory(folder)) {
            return;
        }
        // The glob only narrows the listing; NAME decides which files count.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "chat-*.log")) {
            for (Path file : files) {
                Matcher m = NAME.matcher(file.getFileName().toString());
                if (!m.matches()) {
                    continue;
                }
                try {
                    LocalDate age = LocalDate.parse(m.group(1));
                    // With keepDays 7, the file dated exactly seven days ago is kept and older
                    // ones are deleted.
                    if (age.isBefore(today.minusDays(keep))) {
                        Files.deleteIfExists(file);
                    }
                } catch (DateTimeParseException | IOException ignored) {
                }
            }
        } catch (IOException failed) {
            log.log(Level.FINE, "Chat log cleanup failed", failed);
        }
    }

    void close() {
        Thread current;
        synchronized (this) {
            // Clearing running lets the loop end once the queue is empty. The thread is not
            // interrupted, and poll returns within a second.
            running = false;
            current = thread;
            thread = null;
        }
        if (current == null) {
            return;
        }
        try {
            current.join(5_000);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
