/*
 * Test helper: starts the stand-in server in a fresh temporary folder with this plugin loaded from the
 * build's class folder (or jar), exactly as a user starts it, and stops it after the test.
 */
package at.pelnolin.vystormchat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** Starts and stops stand-in servers with the plugin loaded. */
final class Servers {

    private Servers() {
    }

    /** Where the plugin's classes and resources were built. */
    static Path plugin() {
        try {
            return Path.of(ChatBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception failed) {
            throw new IllegalStateException(failed);
        }
    }

    /** Starts a server in a new temporary folder with the given options (e.g. --spigot, --no-core). */
    static StandInServer start(String... options) {
        try {
            return start(Files.createTempDirectory("vchat"), options);
        } catch (java.io.IOException failed) {
            throw new IllegalStateException(failed);
        }
    }

    /** Starts a server in dir (kept across a restart) with the given options. */
    static StandInServer start(Path dir, String... options) {
        List<String> args = new ArrayList<>(List.of(options));
        args.add("--quiet");
        args.add(plugin().toString());
        return StandInServer.start(dir, args.toArray(String[]::new));
    }

    /** Adds channels (YAML under channels:) and makes the replacements in config.yml, then reloads. */
    static void configure(StandInServer server, String channels, String... replacements) throws Exception {
        Path config = server.dataFolder().resolve("plugins/VystormChat/config.yml");
        String text = Files.readString(config).replace("\nchannels:\n", "\nchannels:\n" + channels);
        for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
        Files.writeString(config, text);
        server.send("vchat reload");
        server.await("\\[console\\] Reloaded");
    }
}
