/*
 * Message features: mentions (highlight, sound, action bar, @everyone), emojis, links (censor, block,
 * allowed domains), player formatting styles, name formats, hover cards, timestamps, showcase tokens and
 * /vchat inventory.
 */
package at.pelnolin.vystormchat;

import static at.pelnolin.vystormchat.Servers.configure;
import static at.pelnolin.vystormchat.ChannelChatTest.expect;
import static at.pelnolin.vystormchat.ChannelChatTest.never;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class MessageFeaturesTest {

    @Test
    void mentionsEmojisLinksAndStyles() throws Exception {
        StandInServer server = Servers.start("--events");
        try {
            // The changed highlight wraps the name in brackets, so the bracketed @alice in carol's
            // copy below shows where the highlight was applied.
            configure(server, "", "highlight: \"<aqua><mention></aqua>\"", "highlight: \"<aqua>[<mention>]</aqua>\"");
            server.send("join alice op");
            server.send("join bob");
            server.send("join carol");
            // bob sends many lines in a row below, so he is given the spam bypass permission.
            server.send("perm bob vystormchat.bypass.spam");
            // carol's copy carries the highlight and alice's copy does not; alice also gets the
            // pickup sound and an action bar naming sender and channel.
            expect(server, "bob: hi @alice", "\\[carol\\] \\[G\\] bob » hi \\[@alice\\]$", "\\[alice\\] \\[G\\] bob » hi @alice$",
                    "\\[alice\\] sound: minecraft:entity\\.experience_orb\\.pickup", "\\[alice\\] actionbar: bob mentioned you in Global");
            // bob's @everyone reaches carol as plain text; the final never check shows it gives
            // her no action bar.
            expect(server, "bob: @everyone from bob", "\\[carol\\] \\[G\\] bob » @everyone from bob");
            // alice, joined as op, does trigger @everyone, so carol gets the action bar.
            expect(server, "alice: @everyone from alice", "\\[carol\\] actionbar: alice mentioned you in Global");
            expect(server, "bob: :heart: you", "\\[carol\\] \\[G\\] bob » ❤ you");
            expect(server, "alice: /vchat emojis", "\\[alice\\] Emojis: :heart: ❤");
            // bob's MiniMessage tags and & codes arrive literally, while alice's tags in the next
            // line are applied and removed from the text.
            expect(server, "bob: <red>raw</red> &cx", "\\[carol\\] \\[G\\] bob » <red>raw</red> &cx");
            expect(server, "alice: <red>styled</red>", "\\[carol\\] \\[G\\] alice » styled$");
            // With the starting link setting, bob's URL is replaced by [link removed].
            expect(server, "bob: see https://example.com/x", "\\[carol\\] \\[G\\] bob » see \\[link removed\\]");
            // Switches links from censor to block and allows only example.org.
            configure(server, "", "without-permission: censor", "without-permission: block",
                    "allowed-domains: []", "allowed-domains: [example.org]");
            // Under block, a link to a domain that is not allowed is refused with a message to the
            // sender only.
            expect(server, "bob: see https://example.com/y", "\\[bob\\] You may not post links\\.");
            // A link to an allowed domain passes and gets an open_url click.
            expect(server, "bob: see https://example.org/z", "\\[carol\\]   click \"https://example.org/z\": open_url https://example.org/z");
            // alice's link passes even though example.com is not on the allowed list.
            expect(server, "alice: see https://example.com/w", "\\[carol\\]   click \"https://example.com/w\": open_url https://example.com/w");
            // The alternation checks two things over the whole run: carol got no action bar from
            // bob, and the blocked example.com/y text never appears in any output line.
            never(server, "\\[carol\\] actionbar: bob|example\\.com/y");
        } finally {
            server.stop();
        }
    }

    @Test
    void nameFormatsHoverCardsTimestampsAndShowcase() throws Exception {
        StandInServer server = Servers.start("--events");
        try {
            // Replaces the single default name format with a vip format tied to test.vip, followed
            // by the default.
            configure(server, "", "  default:\n    permission: \"\"\n    format: \"<prefix><player><suffix>\"\n",
                    "  vip:\n    permission: test.vip\n    format: \"<gold>VIP <player></gold>\"\n  default:\n    permission: \"\"\n");
            server.send("join alice op");
            server.send("join bob");
            // alice, joined as op, gets the vip format; bob falls through to default, whose
            // permission is empty.
            expect(server, "alice: vip line", "\\[bob\\] \\[G\\] VIP alice » vip line");
            // The hover card on bob's name shows world, playtime and a hint, and clicking the name
            // suggests a private-message command.
            expect(server, "bob: plain line", "\\[alice\\] \\[G\\] bob » plain line",
                    "\\[alice\\]   hover \"bob\": bob / World: world / Playtime: 0m / Click to message bob",
                    "\\[alice\\]   click \"bob\": suggest_command /vchat msg bob ");
            expect(server, "alice: /vsettings vystormchat:chat timestamps on", "\\[alice\\] settings: timestamps: Timestamps = on");
            // Only alice turned timestamps on, so only her copy has the Sent at hover; the final
            // never check shows bob's copies lack it.
            expect(server, "bob: stamped", "\\[alice\\]   hover \"\": Sent at \\d\\d:\\d\\d:\\d\\d");
            server.send("give bob diamond_sword 1 0");
            // The tokens [item], [inv] and [pos] become the held item's name, an inventory label
            // and the world with coordinates.
            expect(server, "bob: look [item] [inv] [pos]",
                    "\\[alice\\] \\[G\\] bob » look Diamond Sword \\[bob's inventory\\] \\[world 0, 64, 0\\]");
            // await returns the matched line, whose click command carries the id of this inventory
            // view.
            String click = server.await("\\[alice\\]   click \"\\[bob's inventory\\]\": run_command /vchat inventory ");
            // Running that command from /vchat onward opens the showcase panel with the sword in
            // it.
            expect(server, "alice: " + click.substring(click.indexOf("/vchat")), "\\[alice\\] panel showcase: bob's inventory",
                    "\\[alice\\]   item DIAMOND_SWORD: Diamond Sword");
            // An id that no [inv] token produced gets the expired reply.
            expect(server, "alice: /vchat inventory 00000000-0000-0000-0000-000000000000",
                    "\\[alice\\] This inventory view has expired\\.");
            never(server, "\\[bob\\]   hover \"\": Sent at");
        } finally {
            server.stop();
        }
    }
}
