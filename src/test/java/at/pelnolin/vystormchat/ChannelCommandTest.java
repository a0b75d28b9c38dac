/*
 * Quick prefixes with the backslash escape, the channel alias commands, and /channel (list, menu,
 * focus, send once, join/show, leave/hide and their refusals).
 */
package at.pelnolin.vystormchat;

import static at.pelnolin.vystormchat.ChannelChatTest.expect;
import static at.pelnolin.vystormchat.ChannelChatTest.never;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class ChannelCommandTest {

    @Test
    void quickPrefixesEscapesAndAliasCommandsRouteLines() throws Exception {
        StandInServer server = Servers.start();
        try {
            server.send("join alice op");
            server.send("join bob");
            // An alias command without text only moves alice's writing focus to Local.
            expect(server, "alice: /l", "\\[alice\\] You now write in Local\\.");
            // Global's quick prefix ! sends this one line to Global, and focus stays on Local.
            expect(server, "alice: !to global", "\\[bob\\] \\[G\\] alice » to global");
            // A backslash before a prefix cancels it: the line goes to Local without the backslash
            // and with the ! kept.
            expect(server, "alice: \\!not global", "\\[bob\\] \\[L\\] alice » !not global");
            // A backslash before text that is no prefix stays in the line as typed.
            expect(server, "alice: \\o/ kept", "\\[bob\\] \\[L\\] alice » \\\\o/ kept");
            expect(server, "alice: #to staff", "\\[alice\\] \\[Staff\\] alice » to staff");
            // An alias command with text sends just that line to Global; the next plain line still
            // goes to Local.
            expect(server, "alice: /g once", "\\[bob\\] \\[G\\] alice » once");
            expect(server, "alice: still local", "\\[bob\\] \\[L\\] alice » still local");
            expect(server, "alice: /g", "\\[alice\\] You now write in Global\\.");
            expect(server, "alice: now global", "\\[bob\\] \\[G\\] alice » now global");
            never(server, "\\[bob\\] .*to staff");
        } finally {
            server.stop();
        }
    }

    @Test
    void channelCommandListsFocusesSendsShowsAndHides() throws Exception {
        StandInServer server = Servers.start();
        try {
            Servers.configure(server, "  vip:\n    read-permission: test.vip\n    tag: \"[V]\"\n");
            server.send("join alice op");
            server.send("join bob");
            server.send("join carol");
            // bob writes in Global and only listens to Local, whose quick prefix is -.
            expect(server, "bob: /channel list", "\\[bob\\] - Global writing \\(prefix !\\)",
                    "\\[bob\\] - Local listening \\(prefix -\\)");
            expect(server, "bob: /ch", "\\[bob\\] panel chat: Chat");
            expect(server, "bob: /ch nope", "\\[bob\\] There is no channel nope\\.");
            // Staff cannot be left, and Vip cannot be joined without test.vip.
            expect(server, "bob: /ch leave staff", "\\[bob\\] You cannot leave Staff\\.");
            expect(server, "bob: /ch join vip", "\\[bob\\] You may not read Vip\\.");
            expect(server, "bob: /ch leave local", "\\[bob\\] You no longer hear Local\\.");
            // With Local hidden, bob gets nothing, and only alice's own copy appears.
            expect(server, "alice: /ch local unheard", "\\[alice\\] \\[L\\] alice » unheard");
            expect(server, "bob: /channels list", "\\[bob\\] - Local hidden");
            expect(server, "bob: /ch show local", "\\[bob\\] You now hear Local\\.");
            expect(server, "alice: /ch local heard", "\\[bob\\] \\[L\\] alice » heard");
            // bob can focus and write in Vip without being allowed to read it; alice, as op,
            // receives his line and carol does not.
            expect(server, "bob: /ch vip", "\\[bob\\] You now write in Vip\\.");
            expect(server, "bob: to vip", "\\[alice\\] \\[V\\] bob » to vip");
            // Hiding the channel bob writes in leaves him with no focus: he is asked to choose,
            // and the never check shows his next line "lost" goes nowhere.
            expect(server, "bob: /ch hide vip", "\\[bob\\] Choose a channel to write in");
            expect(server, "bob: lost", "\\[bob\\] Choose a channel to write in");
            never(server, "\\[bob\\] .*unheard|\\[carol\\] .*to vip|» lost");
        } finally {
            server.stop();
        }
    }
}
