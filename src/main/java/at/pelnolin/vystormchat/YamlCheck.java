package at.pelnolin.vystormchat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Turns SnakeYAML errors into a short line with line and column. */
final class YamlCheck {

    private static final Pattern MARK =
            Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {}

    /** Null when the file is absent or parses; otherwise a one-line "line L, column C: reason". */
    static String problem(File file) {
        // A missing file is not a problem; it is simply absent.
        if (file == null || !file.isFile()) return null;
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException invalid) {
            return describe(invalid.getMessage());
        } catch (IOException | RuntimeException unreadable) {
            // IO and runtime failures are reported with an "unreadable:" prefix instead of a
            // position.
            return "unreadable: " + unreadable.getMessage();
        }
    }

    /** Reduces SnakeYAML's multi-line dump to "line L, column C: reason". */
    static String describe(String message) {
        if (message == null || message.isBlank()) return "invalid YAML";
        Matcher mark = MARK.matcher(message);
        String where = null;
        int at = -1;
        // The last mark wins, and the reason is searched for only in the text before it.
        while (mark.find()) { where = "line " + mark.group(1) + ", column " + mark.group(2); at = mark.start(); }
        String problem = null;
        // The last unindented line before the mark is the reason.
        String[] lines = (at < 0 ? message : message.substring(0, at)).split("\\R");
        for (String line : lines) {
            String text = line.strip();
            // Indented lines, the caret line and "in '" location lines are skipped.
            if (text.isEmpty() || line.startsWith(" ") || text.equals("^") || text.startsWith("in '")) continue;
            problem = text;
        }
        // If nothing qualifies, the first line is used, then "invalid YAML".
        if (problem == null) problem = lines.length > 0 && !lines[0].isBlank() ? lines[0].strip() : "invalid YAML";
        return where == null ? problem : where + ": " + problem;
    }

    /** Copies a broken file aside before it is written again, so the operator's edits stay recoverable. */
    static File backup(File file, Logger logger) throws IOException {
        String stamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // The stamp is precise to the second, and REPLACE_EXISTING means two backups in the same
        // second overwrite each other.
        File copy = new File(file.getParentFile(), file.getName() + ".broken-" + stamp);
        Files.copy(file.toPath(), copy.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        if (logger != null) logger.warning(file.getName() + " had a YAML error; the old file was copied to "
                + copy.getName() + " before it was written again.");
        return copy;
    }
}
