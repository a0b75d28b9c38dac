/*
 * /vchat discord shows the bridge's state, /vchat discord test <channel> posts a test line by webhook or
 * bot (an unlinked channel is refused), and /discord gives the invite link to click.
 */
package at.pelnolin.vystormchat;

import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;
import standin.server.StandInServer;

class DiscordAdminTest {

    @Test
    void statusTestAndInvite() throws Exception {
        DiscordStandIn discord = DiscordOutboundTest.discord();
        // Kept null until start returns, so the finally block stops only a server that was
        // actually started.
        StandInServer server = null;
        try {
            // The extra YAML links trade by discord-id only, turns on the bot's player count and
            // enables the invite.
            server = DiscordOutboundTest.start(discord, """
                    discord:
                      channels: {trade: {discord-id: "444444"}}
                      bot: {player-count: {enabled: true}}
                      invite: {enabled: true, link: "https://discord.gg/standin"}
                    """, "--events");
            // Waiting for the bot's presence makes sure it is ready before the status is asked.
            server.await("\\[discord\\] presence online");
            server.send("vchat discord");
            server.await("\\[console\\] Webhooks: on, bot: ready");
            // Trade is marked "(bot)" because it is posted through the bot rather than a webhook.
            server.await("\\[console\\] Channels: global <-> 222222, trade \\(bot\\) <-> 444444");
            server.await("\\[console\\] Token: config\\.yml");
            server.await("\\[console\\] Queue: 0, sent 0, dropped 0");

            // A test post goes out the way the channel is linked: global by webhook, trade by bot.
            server.send("vchat discord test global");
            server.await("\\[discord\\] webhook 111111: Test message from CONSOLE for channel Global\\.");
            server.send("vchat discord test trade");
            server.await("\\[discord\\] bot 444444: Test message from CONSOLE for channel Trade\\.");
            // Local has no Discord link, so the test is refused with a message.
            server.send("vchat discord test local");
            server.await("\\[console\\] local is not linked to Discord\\.");

            server.send("join alice");
            server.send("alice: /discord");
            // /discord sends the invite as text and also as a clickable open_url line.
            server.await("\\[alice\\] Join us on Discord: https://discord\\.gg/standin");
            server.await("\\[alice\\]   click .*open_url https://discord\\.gg/standin");
        } finally {
            if (server != null) server.stop();
            discord.stop();
        }
    }
}
