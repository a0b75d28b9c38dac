/*
 * Paid channels charged through the Vault stand-in (refused when too poor, refunded when the send
 * fails, free or closed without an economy) and forward channels whose lines run as their command.
 */
package at.pelnolin.vystormchat;

import static at.pelnolin.vystormchat.Servers.configure;
import static at.pelnolin.vystormchat.ChannelChatTest.expect;
import static at.pelnolin.vystormchat.ChannelChatTest.never;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class PaidChannelTest {

    /**
     * market costs 5 and gets tag [M]; tobob forwards lines to msg bob and has the @@ quick
     * prefix; paidbob both costs 2 and forwards; gone forwards to a command that does not exist.
     */
    private static final String CHANNELS = """
              market:
                cost: 5
                tag: "[M]"
              tobob:
                forward-command: msg bob
                quick-prefix: "@@"
              paidbob:
                cost: 2
                forward-command: msg bob
                quick-prefix: "$"
              gone:
                forward-command: nosuchcommand
                tag: "[N]"
            """;

    @Test
    void paidAndForwardChannelsChargeRefuseRefundAndRunTheirCommand() throws Exception {
        StandInServer server = Servers.start();
        try {
            configure(server, CHANNELS);
            server.send("join alice");
            server.send("join bob");
            server.send("perm alice vystormchat.bypass.spam");
            // With a balance of 7, the first market line takes 5 and leaves 2, too little for the
            // second.
            server.send("money alice 7");
            expect(server, "alice: /ch market first", "\\[vault\\] withdrew \\$5\\.00 from alice, balance \\$2\\.00",
                    "\\[bob\\] \\[M\\] alice » first");
            expect(server, "alice: /ch market second", "\\[alice\\] A message in Market costs \\$5\\.00; you cannot afford it\\.");
            expect(server, "alice: /ch tobob by command", "\\[bob\\] \\[alice → me\\] by command");
            expect(server, "alice: @@by prefix", "\\[bob\\] \\[alice → me\\] by prefix");
            // The $ quick prefix charges 2 from the remaining 2 and then runs the forward to bob.
            expect(server, "alice: $paid", "\\[vault\\] withdrew \\$2\\.00 from alice, balance \\$0\\.00", "\\[bob\\] \\[alice → me\\] paid");
            // When the forward command does not exist, the line is posted in the channel as an
            // ordinary tagged line.
            expect(server, "alice: /ch gone kept here", "\\[bob\\] \\[N\\] alice » kept here");
            server.send("money alice 2");
            // Both lines queue while the console waits, so alice is gone before her forward runs on a later tick.
            server.send("wait 1s");
            server.send("alice: $never sent");
            // The deposit of 2 that leaves a balance of 2 shows that the 2 was first taken for the
            // queued $ line and then refunded when the forward failed because alice had quit.
            expect(server, "quit alice", "\\[vault\\] deposited \\$2\\.00 to alice, balance \\$2\\.00");
            // Neither the refused market line nor the refunded forward ever reached anyone.
            never(server, "» second|never sent");
        } finally {
            server.stop();
        }
    }

    @Test
    void withoutEconomyPaidChannelsAreFreeOrClosedBySetting() throws Exception {
        // Starts the server without the economy plugin.
        StandInServer server = Servers.start("--without=Vault");
        try {
            configure(server, CHANNELS);
            server.send("join alice");
            // With the default setting, the paid channel works for free.
            expect(server, "alice: /ch market free", "\\[alice\\] \\[M\\] alice » free");
            // Switching free-without-economy to false closes paid channels when there is no
            // economy.
            configure(server, "", "free-without-economy: true", "free-without-economy: false");
            expect(server, "alice: /ch market closed", "\\[alice\\] This channel is not available\\.");
            never(server, "» closed");
        } finally {
            server.stop();
        }
    }
}
