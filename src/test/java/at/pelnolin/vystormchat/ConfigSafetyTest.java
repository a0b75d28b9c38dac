/*
 * /vchat reload answers reloaded or config-broken (chat goes on with the running settings), and a start
 * with a broken config.yml falls back to config.last-good.yml.
 */
package at.pelnolin.vystormchat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Both cases reuse one temp folder across restarts, so config.yml on disk carries state between
 * server runs.
 */
class ConfigSafetyTest {

    @Test
    void brokenConfigIsRefusedOnReloadAndReplacedOnStart() throws Exception {
        Path dir = Files.createTempDirectory("vchat");
        Path config = dir.resolve("plugins/VystormChat/config.yml");
        StandInServer server = Servers.start(dir);
        try {
            server.send("join alice");
            // The first reload runs on the untouched config and must succeed.
            server.send("vchat reload");
            server.await("\\[console\\] Reloaded");
            // An unclosed flow list under channels: makes the YAML unparsable.
            Files.writeString(config, Files.readString(config).replace("channels:", "channels:\n  broken: [unclosed"));
            server.send("vchat reload");
            // The refusal names config.yml and a line number. Chat from alice still gets through,
            // so the running settings stay in effect.
            server.await("\\[console\\] .*config\\.yml.*line \\d+");
            server.send("alice: still here");
            server.await("\\[alice\\] .*still here");
        } finally {
            server.stop();
        }
        // The second start reads the same folder, where config.yml is still broken. It must log
        // the backup notice, report 8 channels and deliver chat again.
        server = Servers.start(dir);
        try {
            server.await("a validated backup is required");
            server.await("Vystorm Chat \\S+: 8 channels");
            server.send("join alice");
            server.send("alice: from the backup");
            server.await("\\[alice\\] .*from the backup");
        } finally {
            server.stop();
        }
    }

    @Test
    void brokenConfigWithoutBackupHoldsChatUntilReload() throws Exception {
        Path dir = Files.createTempDirectory("vchat");
        Path config = Files.createDirectories(dir.resolve("plugins/VystormChat")).resolve("config.yml");
        Files.writeString(config, "channels:\n  broken: [unclosed\n");
        StandInServer server = Servers.start(dir);
        try {
            server.await("No working config is available");
            server.send("join alice");
            server.send("alice: held");
            // With no usable config, chat lines are held and the player is told so.
            server.await("\\[alice\\] Chat is on hold");
            // Writing a minimal valid config and reloading lifts the hold without a restart.
            Files.writeString(config, "chat:\n  enabled: true\n");
            server.send("vchat reload");
            server.await("\\[console\\] Reloaded");
            server.send("alice: free");
            server.await("\\[alice\\] .*alice.*free");
        } finally {
            server.stop();
        }
    }
}
