/*
 * The chat section of Core's settings (toggles kept in the profile, show-<channel> listening) and the
 * config editor (switches and Discord rows listed, the bot token hidden, a save reloads the plugin).
 * Settings: fallbacks for channels and the default channel, clamps, the CHAT master switch, needs chains
 * and the relay list.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * The first test drives /vsettings as players and the vconfig editor from the console on a live
 * server. The second test builds Settings from YAML through ChannelTest.settings and reads what
 * each entry resolves to. In the live test, turning show-global off keeps bob from hearing a
 * Global line, and saving chat-history.enabled true makes /vchat ui exist after the reload.
 */
class SettingsTest {

    @Test
    void settingsTogglesAndTheConfigEditor() {
        StandInServer server = Servers.start();
        try {
            server.send("join alice");
            server.send("join bob");
            server.send("bob: /vsettings vystormchat:chat show-global off");
            server.await("\\[bob\\] settings: show-global: Global = off");
            server.send("alice: unheard line");
            server.await("\\[alice\\] .*unheard line");
            // Only the absence of the line counts, so bob is watched for 500 ms.
            server.none("\\[bob\\] .*unheard line", Duration.ofMillis(500));
            server.send("bob: /vsettings vystormchat:chat allow-messages off");
            server.await("\\[bob\\] settings: allow-messages: Private messages = off");
            server.send("alice: /msg bob psst");
            server.await("\\[alice\\] bob does not accept private messages\\.");
            server.send("bob: /vsettings vystormchat:chat show-global on");
            // Turning show-global back on also sends bob a notice that he hears Global again.
            server.await("\\[bob\\] You now hear Global\\.");
            server.send("vconfig vystormchat");
            // The editor lists each key with its value and label.
            server.await("\\[console\\] config: chat-history\\.enabled = false - Chat history");
            server.await("\\[console\\] config: discord\\.webhook-name = \\{name\\} - Webhook name");
            server.send("vconfig vystormchat discord.bot-token secret");
            // A console edit of the bot token is refused.
            server.await("\\[console\\] config: discord\\.bot-token can't be edited here");
            server.send("alice: /vchat ui");
            // /vchat ui is unknown while chat history is off; once the saved change reloads the
            // plugin, it opens the history panel.
            server.await("\\[alice\\] Unknown command");
            server.send("vconfig vystormchat chat-history.enabled true");
            server.await("\\[console\\] config: saved chat-history\\.enabled = true");
            server.send("alice: /vchat ui");
            server.await("\\[alice\\] panel history: Chat history");
        } finally {
            server.stop();
        }
    }

    @Test
    void configFallsBackClampsAndChainsSwitches() throws Exception {
        // Traced: Nope is no channel, so the default falls back to b, the first listed; a length
        // of 5 is raised to 16; ' Block ' resolves to BLOCK; an empty only-channels list relays
        // nothing; with network-chat on, NETWORK resolves to a channel with NETWORK scope.
        Settings s = ChannelTest.settings("""
                default-channel: Nope
                max-message-length: 5
                moderation: {filter: {action: ' Block '}}
                relay: {only-channels: []}
                network-chat: {enabled: true}
                log: {enabled: false, private-messages: true}
                discord: {bot: {enabled: true, player-count: {enabled: true}}}
                channels: {b: {}, a: {}}
                """);
        assertEquals("b", s.defaultChannel().id());
        assertEquals(Channel.Scope.NETWORK, s.channel("NETWORK").scope());
        assertEquals(16, s.maxLength);
        assertEquals(Settings.FilterAction.BLOCK, s.filterAction);
        assertFalse(s.relayed(s.channel("b")));
        // PM_LOG is switched on, yet it is not active because log.enabled is false.
        assertTrue(s.enabled(Settings.Feature.PM_LOG));
        assertFalse(s.active(Settings.Feature.PM_LOG));
        // With the bot and player count on, missing names DISCORD as the switch in the chain that
        // is off.
        assertEquals(Settings.Feature.DISCORD, s.missing(Settings.Feature.DISCORD_PLAYER_COUNT));
        // An empty channels map falls back to a single global channel, which is relayed.
        Settings bare = ChannelTest.settings("channels: {}");
        assertEquals(java.util.Set.of("global"), bare.channels.keySet());
        assertTrue(bare.relayed(bare.defaultChannel()));
        // With chat off, MENTIONS is off, and even '*' in only-channels relays nothing.
        Settings off = ChannelTest.settings("chat: {enabled: false}\nrelay: {only-channels: ['*']}");
        assertFalse(off.enabled(Settings.Feature.MENTIONS));
        assertFalse(off.relayed(off.defaultChannel()));
    }
}
