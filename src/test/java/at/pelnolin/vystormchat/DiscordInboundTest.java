/*
 * Messages typed into the Discord stand-in reach the players through the bot's gateway: mentions,
 * attachments and replies shown; a blocked user, a repeated line and an ignored author dropped; the word
 * filter applied.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;
import standin.server.StandInServer;

class DiscordInboundTest {

    @Test
    void discordLinesShownInGame() throws Exception {
        DiscordStandIn discord = DiscordOutboundTest.discord();
        StandInServer server = null;
        try {
            // Blocks author 777777, masks the word darn, and allows the cdn.discordapp.com domain
            // that the attachment line below must show unchanged.
            server = DiscordOutboundTest.start(discord, """
                    discord: {blocked-users: ["777777"]}
                    moderation: {filter: {words: [darn]}}
                    links: {allowed-domains: [cdn.discordapp.com]}
                    """);
            // Waiting for the identify makes sure the bot is connected before any Discord message
            // is typed.
            server.await("\\[discord\\] gateway: identify");
            server.send("join alice");
            server.send("join bob");
            server.send("discord say 222222 555555 Carl hi <@" + DiscordStandIn.BOT_ID + ">");
            server.await("\\[bob\\] \\[Discord\\] Carl: hi @Stand-in Bot$");
            // In this reply from 666666, the mention of 555555 is expected to read @Carl.
            server.send("discord reply 222222 666666 Dora yes <@555555>");
            server.await("\\[bob\\] \\[Discord\\] Dora: \\(reply to Carl\\) yes @Carl$");
            server.send("discord file 222222 555555 Carl https://cdn.discordapp.com/a.png look");
            server.await("\\[bob\\] \\[Discord\\] Carl: look \\[file\\] https://cdn\\.discordapp\\.com/a\\.png$");
            // Eve's blocked line gets no await here; the check over bob's lines at the end proves
            // it never reached him.
            server.send("discord say 222222 777777 Eve from a blocked user");
            server.send("discord say 222222 888888 Fred darn it");
            server.await("\\[bob\\] \\[Discord\\] Fred: \\*\\*\\*\\* it$");
            // The same text is sent twice by the same author, and the final count expects only one
            // copy in bob's chat.
            server.send("discord say 222222 888888 Fred again");
            server.send("discord say 222222 888888 Fred again");
            server.send("bob: /ignore discord:555555");
            server.await("\\[bob\\] You now ignore discord:555555");
            server.send("discord say 222222 555555 Carl after the ignore");
            // Alice's copy shows the line was handled after bob's ignore; only bob's view of it
            // must be missing.
            server.await("\\[alice\\] \\[Discord\\] Carl: after the ignore");
            server.send("discord say 222222 666666 Dora end");
            // This later line is awaited before bob's lines are read, so the earlier lines have
            // been handled by then.
            server.await("\\[bob\\] \\[Discord\\] Dora: end");

            // Keeps bob's Discord lines only; the assertions print them as their failure message.
            List<String> bob = server.lines().stream().filter(line -> line.startsWith("[bob] [Discord]")).toList();
            assertTrue(bob.stream().noneMatch(line -> line.contains("Eve") || line.contains("after the ignore")), bob.toString());
            assertEquals(1, bob.stream().filter(line -> line.endsWith("Fred: again")).count(), bob.toString());
        } finally {
            if (server != null) server.stop();
            discord.stop();
        }
    }
}
