/*
 * Two stand-in servers joined by Core's network over loopback: a NETWORK channel line reaches
 * the other server's players (ignores and read permission applied), and with tablist.network each
 * tab list shows the other server's players. Only one server runs per JVM, so the second one is a
 * separate java process fed through its standard input.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class NetworkChatTest {

    /** Writes the plugin's default config.yml into dir's plugin folder with each (from, to) text replaced. */
    static void config(Path dir, String... replace) throws IOException {
        String text = Files.readString(Servers.plugin().resolve("config.yml"));
        for (int i = 0; i < replace.length; i += 2) {
            assertTrue(text.contains(replace[i]), replace[i]);
            text = text.replace(replace[i], replace[i + 1]);
        }
        Files.writeString(Files.createDirectories(dir.resolve("plugins/VystormChat")).resolve("config.yml"), text);
    }

    @Test
    void networkLinesAndTabListsReachTheOtherServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Path a = Files.createTempDirectory("vchat-a"), b = Files.createTempDirectory("vchat-b");
        for (Path dir : List.of(a, b)) {
            config(dir, "network-chat:\n  enabled: false", "network-chat:\n  enabled: true",
                    "tablist:\n  enabled: false", "tablist:\n  enabled: true",
                    "  network:\n    enabled: false", "  network:\n    enabled: true",
                    "channels:\n  global:", "channels:\n  network:\n    scope: network\n"
                            + "    read-permission: chat.network\n  global:");
        }
        StandInServer server = Servers.start(a, "--network-name=a", "--network-port=" + port);
        Remote other = new Remote(b, "--network-name=b", "--network-peers=" + port);
        try {
            other.send("join alice", "quit alice", "join carol", "join dave", "join erin",
                    "perm carol chat.network true", "perm dave chat.network true", "carol: /ignore alice");
            other.await("\\[carol\\] You now ignore alice");
            server.send("join alice");
            server.send("perm alice chat.network true");
            // Remote players show as tab list rows where fake entries work, else as a footer line per server.
            server.await("\\[alice\\] (tab list: .*)?\\[b\\] .*carol", Duration.ofSeconds(30));
            other.await("\\[dave\\] (tab list: .*)?\\[a\\] .*alice");

            server.send("alice: /ch network hello net");
            other.await("\\[console\\] .*\\[a\\] alice: hello net");
            List<String> heard = other.containing("hello net");
            assertTrue(heard.stream().anyMatch(l -> l.startsWith("[dave] ")), heard::toString);
            assertTrue(heard.stream().noneMatch(l -> l.startsWith("[carol] ") || l.startsWith("[erin] ")), heard::toString);
            server.none("Nobody heard you", Duration.ofSeconds(1));

            other.send("dave: /ch network hi back");
            server.await("\\[alice\\] .*\\[b\\] dave: hi back");
        } finally {
            other.close();
            server.stop();
        }
    }

    /** The second server: a java process with this classpath, console on its stdin, output on its stdout. */
    private static final class Remote {
        private final Process process;
        private final Writer in;
        private final List<String> lines = new CopyOnWriteArrayList<>();
        private int cursor;

        Remote(Path dir, String... options) throws Exception {
            // This test's class path; a launcher that loads the tests in its own class loader adds that loader's.
            StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
            if (Remote.class.getClassLoader() instanceof URLClassLoader loader) {
                for (URL url : loader.getURLs()) classPath.append(File.pathSeparator).append(Path.of(url.toURI()));
            }
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", classPath.toString(), "standin.server.StandInServer", "--dir=" + dir));
            command.addAll(List.of(options));
            command.add(Servers.plugin().toString());
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            in = process.outputWriter(StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.UTF_8)).lines().forEach(lines::add), "remote server output");
            reader.setDaemon(true);
            reader.start();
        }

        void send(String... console) throws IOException {
            cursor = lines.size();
            for (String line : console) in.write(line + "\n");
            in.flush();
        }

        /** Waits for a line printed since the last send that matches; moves the cursor past it. */
        void await(String regex) throws InterruptedException {
            Pattern pattern = Pattern.compile(regex);
            long end = System.currentTimeMillis() + 30_000;
            for (;;) {
                for (int i = cursor; i < lines.size(); i++) {
                    if (pattern.matcher(lines.get(i)).find()) {
                        cursor = i + 1;
                        return;
                    }
                }
                assertTrue(System.currentTimeMillis() < end, () -> "no line matching " + regex + " in " + lines);
                Thread.sleep(50);
            }
        }

        /** The lines containing text. */
        List<String> containing(String text) {
            return lines.stream().filter(l -> l.contains(text)).toList();
        }

        void close() throws Exception {
            try {
                send("stop");
                in.close();
            } catch (IOException gone) {
                // already ended
            }
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
