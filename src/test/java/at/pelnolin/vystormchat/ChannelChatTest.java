/*
 * Channel chat through the Paper listener and, in Spigot mode, the Bukkit listener: each scope
 * (global, world, local radius, region, party, city, faction) reaches exactly its players; read and write
 * permissions, hidden channels, the relayed channel and the console copy.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Each test places players, then uses expect for who must see a line and a final never for who
 * must not.
 */
class ChannelChatTest {

    /** Sends a console line and waits until every pattern matched some line printed after it, in any order. */
    static void expect(StandInServer server, String line, String... patterns) throws InterruptedException {
        // Only lines printed after this index count, so an earlier line with the same text cannot
        // satisfy a pattern.
        int from = server.lines().size();
        server.send(line);
        // A pattern is dropped once it is found anywhere in some line, so matches may arrive in
        // any order and need not cover a whole line.
        List<Pattern> missing = new ArrayList<>(List.of(patterns).stream().map(Pattern::compile).toList());
        // 15 seconds ahead in nanoseconds; past it the test fails, listing the patterns still
        // missing and every line seen.
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            List<String> seen = server.lines().subList(from, server.lines().size());
            missing.removeIf(p -> seen.stream().anyMatch(l -> p.matcher(l).find()));
            if (missing.isEmpty()) return;
            if (System.nanoTime() > end) fail("after \"" + line + "\" nothing matched " + missing + " in " + seen);
            Thread.sleep(20);
        }
    }

    /** Fails when any line printed so far matches. */
    static void never(StandInServer server, String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Scans every line since the server started, so it only proves something when called last,
        // after the expects have waited for their lines.
        for (String line : server.lines()) if (pattern.matcher(line).find()) fail("unexpected line: " + line);
    }

    @Test
    void paperChatReachesEachScopeExactly() throws Exception {
        StandInServer server = Servers.start();
        try {
            // Adds a region-scoped channel "zone" tagged [Z] that only counts regions of kind
            // arena.
            Servers.configure(server, "  zone:\n    scope: region\n    tag: \"[Z]\"\n    region-kinds: [arena]\n");
            server.send("faction alice Wolves");
            server.send("faction dave Wolves");
            server.send("city alice Rome RESIDENT");
            server.send("city bob Rome RESIDENT");
            // Rome's region spans ±1000 and arena a1 spans ±100 in world; bob at x 50 stands in
            // both, carol at x 500 only in Rome's, dave is in the nether.
            server.send("region add city Rome world -1000 -1000 1000 1000");
            server.send("region add arena a1 world -100 -100 100 100");
            server.send("join alice op");
            server.send("join bob pos=50,64,0");
            server.send("join carol pos=500,64,0");
            server.send("join dave world=nether");
            server.send("party join red alice");
            server.send("party join red carol");
            // Gives the periodic state updates time to record positions, regions, parties and
            // memberships before the first line is sent.
            server.send("wait 1s");
            expect(server, "alice: to all", "\\[dave\\] \\[G\\] alice » to all", "\\[carol\\] \\[G\\] alice » to all",
                    "\\[bob\\] \\[G\\] alice » to all", "\\[console\\] \\[G\\] alice » to all");
            // Reaches carol in the same world; the final never check makes sure dave in the nether
            // gets nothing.
            expect(server, "alice: /ch world in world", "\\[carol\\] \\[W\\] alice » in world", "\\[console\\] \\[W\\] alice » in world");
            // Reaches bob 50 blocks away but not carol 500 blocks away, so the local radius lies
            // between those two distances.
            expect(server, "alice: /ch local in local", "\\[bob\\] \\[L\\] alice » in local", "\\[console\\] \\[L\\] alice » in local");
            expect(server, "alice: /ch zone in zone", "\\[bob\\] \\[Z\\] alice » in zone", "\\[console\\] \\[Z\\] alice » in zone");
            expect(server, "alice: /ch party in party", "\\[carol\\] \\[Party\\] alice » in party", "\\[console\\] .*in party");
            // City chat goes by membership: carol stands inside Rome's region but is no resident
            // and gets nothing; the tag is the city name.
            expect(server, "alice: /ch city in city", "\\[bob\\] \\[Rome\\] alice » in city", "\\[console\\] .*in city");
            // Faction chat reaches dave even though he is in another world.
            expect(server, "alice: /ch faction in faction", "\\[dave\\] \\[Wolves\\] alice » in faction", "\\[console\\] .*in faction");
            expect(server, "bob: /ch party", "\\[bob\\] You are in no party, so Party has no one to reach\\.");
            // # is the Staff quick prefix; carol lacks its permission and is refused, while op
            // alice may write there.
            expect(server, "carol: #may I", "\\[carol\\] You may not write in Staff\\.");
            expect(server, "alice: #staff only", "\\[console\\] \\[Staff\\] alice » staff only");
            server.send("perm bob vystormchat.channel.staff");
            // Once granted the permission, bob's staff line reaches alice, and by the final never
            // check still not carol or dave.
            expect(server, "bob: #staff now", "\\[alice\\] \\[Staff\\] bob » staff now");
            expect(server, "carol: /ch leave global", "\\[carol\\] You no longer hear Global\\.");
            expect(server, "alice: last line", "\\[bob\\] \\[G\\] alice » last line", "\\[console\\] .*last line");
            // Each alternative pairs a player with a line that the scope or setting above must
            // have kept from them.
            never(server, "\\[dave\\] .*in world|\\[carol\\] .*in local|\\[carol\\] .*in zone|\\[bob\\] .*in party"
                    + "|\\[(carol|dave)\\] .*in city|\\[bob\\] .*in faction|\\[(bob|carol|dave)\\] .*staff only"
                    + "|\\[(carol|dave)\\] .*staff now|\\[carol\\] .*last line");
        } finally {
            server.stop();
        }
    }

    @Test
    void spigotChatReachesScopesAndKeepsConsoleCopyBySetting() throws Exception {
        // The same scope checks through the Bukkit listener, here using the /l and /pc alias
        // commands.
        StandInServer server = Servers.start("--spigot");
        try {
            server.send("join alice op");
            server.send("join bob pos=50,64,0");
            server.send("join carol pos=500,64,0");
            server.send("party join red alice");
            server.send("party join red carol");
            server.send("wait 1s");
            expect(server, "alice: to all", "\\[console\\] \\[G\\] alice » to all", "\\[bob\\] \\[G\\] alice » to all",
                    "\\[carol\\] \\[G\\] alice » to all");
            expect(server, "alice: /l in local", "\\[bob\\] \\[L\\] alice » in local", "\\[console\\] \\[L\\] alice » in local");
            expect(server, "alice: /pc in party", "\\[carol\\] \\[Party\\] alice » in party");
            expect(server, "bob: #may I", "\\[bob\\] You may not write in Staff\\.");
            expect(server, "bob: /ch leave global", "\\[bob\\] You no longer hear Global\\.");
            // From here console-log is false; the never check below then requires that no console
            // copy of the quiet lines appears.
            Servers.configure(server, "", "console-log: true", "console-log: false");
            // ! is Global's quick prefix; bob left Global, so he must not get this line.
            expect(server, "alice: !quiet all", "\\[carol\\] \\[G\\] alice » quiet all");
            // alice still sees her own local line, while carol 500 blocks away does not.
            expect(server, "alice: /l quiet local", "\\[alice\\] \\[L\\] alice » quiet local");
            expect(server, "alice: /pc last line", "\\[carol\\] \\[Party\\] alice » last line");
            never(server, "\\[carol\\] .*in local|\\[bob\\] .*in party|\\[bob\\] .*quiet all|\\[console\\] .*quiet"
                    + "|\\[bob\\] .*last line");
        } finally {
            server.stop();
        }
    }
}
