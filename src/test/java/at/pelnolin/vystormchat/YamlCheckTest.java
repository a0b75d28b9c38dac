/*
 * The one-line "line L, column C: reason" that config-broken shows for a YAML error.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class YamlCheckTest {

    @Test
    void problemNamesTheLastMarkAndTheReasonBeforeIt() throws Exception {
        // The file is not written yet, so the first call checks a missing file and must return
        // null.
        Path file = Files.createTempDirectory("yaml").resolve("config.yml");
        assertNull(YamlCheck.problem(file.toFile()));
        Files.writeString(file, "a: 1\nchannels:\n  broken: [unclosed\n");
        assertEquals("line 4, column 1: expected ',' or ']', but got <stream end>", YamlCheck.problem(file.toFile()));
        Files.writeString(file, "a: 1\n b: 2\n");
        assertEquals("line 2, column 3: mapping values are not allowed here", YamlCheck.problem(file.toFile()));
        Files.writeString(file, "a: 1\n");
        assertNull(YamlCheck.problem(file.toFile()));
        assertNull(YamlCheck.problem(new File(file.getParent().toFile(), "absent.yml")));
        // A message with text passes through unchanged, while a blank one becomes "invalid YAML".
        assertEquals("Top level is not a Map.", YamlCheck.describe("Top level is not a Map."));
        assertEquals("invalid YAML", YamlCheck.describe(" "));
    }
}
