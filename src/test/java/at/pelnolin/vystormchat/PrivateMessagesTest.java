/*
 * Private messages under the first free short name, /vchat msg from a player and the console, replies,
 * the reply lock, the allow-messages setting, the sound, the privacy notice and the PM log line.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Runs one scripted conversation on a test server: each send is a console or player line, and each
 * await blocks until an output line matches its regex, so the sends and awaits set the order in
 * which the plugin must answer. A second plugin, Taker, is loaded from a temporary folder so that
 * /msg and /tell already belong to someone else when Vystorm Chat starts. Settings change through
 * /vsettings and config through Servers.configure. After the server stops, the log folder is read
 * back to check which private messages were written.
 */
class PrivateMessagesTest {

    /** Another plugin that owns /msg and /tell before Vystorm Chat starts. */
    public static final class Taker extends JavaPlugin {
        @Override
        public void onEnable() {
            // Registers under the "taker" prefix with tell as an alias; echoing the label shows
            // the test which plugin answered.
            getServer().getCommandMap().register("taker", new Command("msg", "", "", List.of("tell")) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    sender.sendMessage("taker got /" + label);
                    return true;
                }
            });
        }
    }

    @Test
    void messagesUnderFreeNamesWithRepliesLockAndSettings() throws Exception {
        Path taker = Files.createTempDirectory("taker");
        // This minimal plugin.yml names Taker as its main class, so the server loads this folder
        // as a plugin next to Vystorm Chat.
        Files.writeString(taker.resolve("plugin.yml"), "name: Taker\nversion: 1\nmain: " + Taker.class.getName() + "\n");
        // The folder path goes in as a server option, ahead of the --quiet flag and the plugin's
        // build path that Servers.start appends.
        StandInServer server = Servers.start(taker.toString());
        try {
            server.send("join alice");
            server.send("join bob");
            server.send("join carol");
            server.send("alice: /msg bob hi");
            // Taker answers /msg, so Vystorm Chat has to serve private messages under other names
            // such as /w.
            server.await("\\[alice\\] taker got /msg");
            server.send("alice: /w bob hello bob");
            // The privacy notice is expected on alice's first private message.
            server.await("\\[alice\\] Staff may read private messages\\.");
            server.await("\\[alice\\] \\[me → bob\\] hello bob");
            server.await("\\[bob\\] \\[alice → me\\] hello bob");
            server.await("\\[bob\\] sound: minecraft:block\\.note_block\\.pling");
            server.send("bob: /r hi alice");
            server.await("\\[alice\\] \\[bob → me\\] hi alice");
            // The lock pins alice's replies to bob, her last partner, so carol writing to her next
            // does not move her /reply target.
            server.send("alice: /vchat replylock");
            server.await("\\[alice\\] Replies now always go to bob\\.");
            server.send("carol: /dm alice from carol");
            server.await("\\[alice\\] \\[carol → me\\] from carol");
            // The empty suffix accepts any sound line for alice.
            server.await("\\[alice\\] sound: ");
            server.send("alice: /reply still bob");
            server.await("\\[bob\\] \\[alice → me\\] still bob");
            // For 300 ms, no sound line for bob and no copy of "still bob" for carol may appear.
            server.none("\\[bob\\] sound: |\\[carol\\] .*still bob", Duration.ofMillis(300));
            server.send("alice: /vchat replylock");
            server.await("\\[alice\\] Reply lock removed\\.");
            server.send("carol: /m alice again");
            server.await("\\[alice\\] \\[carol → me\\] again");
            // Carol is alice's latest partner once the lock is off, so her quitting makes /r fail
            // with the offline notice.
            server.send("quit carol");
            server.send("alice: /r gone");
            server.await("\\[alice\\] Your reply partner is offline\\.");

            // With no player prefix this line comes from the console; bob sees the sender as
            // CONSOLE, and his /r goes back to it.
            server.send("vchat msg bob from console");
            server.await("\\[bob\\] \\[CONSOLE → me\\] from console");
            server.send("bob: /r back to console");
            server.await("\\[console\\] \\[bob → me\\] back to console");
            server.send("bob: /vchat msg bob self");
            server.await("\\[bob\\] You cannot message yourself\\.");

            server.send("bob: /vsettings vystormchat:chat allow-messages off");
            server.await("allow-messages: Private messages = off");
            server.send("alice: /pm bob refused");
            server.await("\\[alice\\] bob does not accept private messages\\.");

            // The empty channel string adds no channel; the replacement turns on the
            // private-messages log switch before the reload.
            Servers.configure(server, "", "  private-messages: false", "  private-messages: true");
            server.send("bob: /m alice logged line");
            server.await("\\[bob\\] Private messages are logged on this server\\.");
            server.await("\\[alice\\] \\[bob → me\\] logged line");
        } finally {
            server.stop();
        }
        try (Stream<Path> logs = Files.list(server.dataFolder().resolve("plugins/VystormChat/logs"))) {
            String all = String.join("\n", logs.map(file -> {
                try {
                    return Files.readString(file);
                } catch (java.io.IOException failed) {
                    throw new IllegalStateException(failed);
                }
            }).toList());
            // Only the message sent after logging was switched on is in the log, in the form
            // "[msg] sender -> receiver: text"; "hello bob" from earlier must be absent.
            assertTrue(all.contains("[msg] bob -> alice: logged line"), all);
            assertTrue(!all.contains("hello bob"), all);
        }
    }
}
