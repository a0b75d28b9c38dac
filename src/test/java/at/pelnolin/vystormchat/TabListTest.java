/*
 * The tab list from the tablist section: header and footer, formatted names, world sections and the
 * order by name, redrawn when a player changes world.
 */
package at.pelnolin.vystormchat;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class TabListTest {

    @Test
    void headerFooterNamesSectionsAndOrder() throws Exception {
        Path dir = Files.createTempDirectory("vchat");
        String config;
        // Starting from the bundled config.yml keeps every other setting at its default; each
        // replace needs the default text exactly, and one that finds nothing changes nothing
        // without any error.
        try (InputStream in = ChatBootstrap.class.getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Enables the tab list, sorts by name only, groups by world and puts a gray "~" before
        // each name so the rows can be spotted in the output.
        config = config.replace("tablist:\n  enabled: false", "tablist:\n  enabled: true")
                .replace("  sort: [rank, name]", "  sort: [name]")
                .replace("  group-by: []", "  group-by: [world]")
                .replace("    format: \"<prefix><group_color>", "    format: \"<gray>~</gray><prefix><group_color>");
        Files.createDirectories(dir.resolve("plugins/VystormChat"));
        Files.writeString(dir.resolve("plugins/VystormChat/config.yml"), config);
        StandInServer server = Servers.start(dir);
        try {
            server.send("join bob");
            server.send("join alice");
            server.await("\\[alice\\] tab header: StandIn");
            server.await("\\[alice\\] Online: 2/20");
            server.await("\\[alice\\] tab footer: Ping: 0 \\| TPS: 20\\.0");
            // A single "world" section with a count of 2 lists alice before bob, although bob
            // joined first.
            server.await("\\[alice\\] tab list: world \\(2\\) \\| ~alice \\| ~bob$");
            server.send("join carol world=nether");
            // Carol joining in nether adds a second section, and bob's list shows it ahead of
            // world.
            server.await("\\[bob\\] tab list: nether \\(1\\) \\| ~carol \\| world \\(2\\) \\| ~alice \\| ~bob$");
            server.send("move carol world=world");
            // Moving carol must redraw the list: the nether section goes and world counts three.
            server.await("\\[carol\\] tab list: world \\(3\\) \\| ~alice \\| ~bob \\| ~carol$");
        } finally {
            server.stop();
        }
    }
}
