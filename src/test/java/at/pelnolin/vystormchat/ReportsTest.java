/*
 * /vchat report with its cooldown and evidence on an open report, the staff notice, and /vchat reports:
 * the list and case panels with note, resolve, reopen, mute and unmute; all kept in reports.yml.
 */
package at.pelnolin.vystormchat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Seeds reports.yml with one open report before the server starts, then plays a report and a staff
 * member's work on the case through chat commands, panel buttons and dialogs. The seeded reporter
 * and target use the UUIDs computed by id(), so the stored report belongs to the bob and carol who
 * join. After the server stops, the saved file must hold at least one history entry of each kind
 * the flow produced.
 */
class ReportsTest {

    /**
     * Builds the name-based UUID of "OfflinePlayer:" plus the name, which Bukkit uses for players
     * in offline mode.
     */
    static String id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void reportsAreFiledAndWorkedThroughTheirCase() throws Exception {
        Path dir = Files.createTempDirectory("vchat");
        Path store = dir.resolve("plugins/VystormChat/reports.yml");
        // The plugin's data folder must exist before the seeded file can be written and read at
        // startup.
        Files.createDirectories(store.getParent());
        // An open report bob filed two minutes ago, past his cooldown.
        Files.writeString(store, """
                schema: 1
                reports:
                  11111111-2222-3333-4444-555555555555:
                    reporter: %s
                    reporter-name: bob
                    target: %s
                    target-name: carol
                    reason: insults
                    created: %d
                    closed: false
                    history: []
                """.formatted(id("bob"), id("carol"), System.currentTimeMillis() - 120_000));
        StandInServer server = Servers.start(dir);
        try {
            server.send("join alice op");
            server.send("join bob");
            server.send("join carol");
            // Bob already has an open report on carol, so this one is saved as evidence on that
            // case, which the panel later shows as event-0.
            server.send("bob: /vchat report carol she did it again");
            server.await("\\[bob\\] Saved\\.");
            // A second report straight after the first hits the cooldown; \S+ accepts the wait in
            // any format.
            server.send("bob: /vchat report alice spam");
            server.await("\\[bob\\] Wait \\S+ before your next report\\.");
            // The staff notice is not immediate, so this wait allows 15 seconds.
            server.await("\\[alice\\] 1 new report\\(s\\)\\. Click to open\\.", java.time.Duration.ofSeconds(15));
            server.send("alice: /vchat reports");
            server.await("\\[alice\\]   > 11111111-2222-3333-4444-555555555555: carol \\(open\\)");
            server.send("panel alice case");
            server.await("\\[alice\\] panel report: Report: carol");
            server.await("\\[alice\\]   > event-0: Evidence");
            // Each pair is a panel button and the text typed into the dialog it opens; the first
            // status change resolves the case and the second reopens it.
            String[][] steps = {{"note", "looked into it"}, {"status", "done"}, {"status", "back open"}};
            for (String[] step : steps) {
                server.send("panel alice " + step[0]);
                server.await("\\[alice\\] dialog: input text");
                server.send("dialog alice answer " + step[1]);
                server.await("\\[alice\\] Saved\\.");
            }
            // A mute asks for a time, then a reason, then shows a confirm dialog, where "dialog
            // alice 1" picks the first button.
            server.send("panel alice case-mute");
            server.await("\\[alice\\] dialog: input text \\(Mute time");
            server.send("dialog alice answer 30m");
            server.await("\\[alice\\] dialog: input text \\(Reason");
            server.send("dialog alice answer rude");
            server.await("\\[alice\\] dialog: carol — 30m → rude");
            server.send("dialog alice 1");
            server.await("\\[carol\\] You are muted for 30m\\. Reason: rude");
            server.send("panel alice case-unmute");
            // The unmute dialog shows the time left, which is already below 30m, as minutes with
            // optional seconds, followed by the reason.
            server.await("\\[alice\\] dialog: carol — Unmute \\(\\d+m( \\d+s)? rude\\)");
            server.send("dialog alice 1");
            server.await("\\[carol\\] You are no longer muted\\.");
        } finally {
            server.stop();
        }
        String saved = Files.readString(store);
        // Each kind must appear at least once as "kind: <name>" in the saved file, or the file's
        // contents go into the error.
        for (String kind : new String[]{"evidence", "note", "resolve", "reopen", "mute-request", "unmute-request", "outcome"}) {
            if (!saved.contains("kind: " + kind)) throw new AssertionError("reports.yml lacks " + kind + ":\n" + saved);
        }
    }
}
