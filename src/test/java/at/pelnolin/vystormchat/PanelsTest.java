/*
 * Core's panels of the chat (chat, ignored, keywords, moderation, mutes, reports, report, showcase) render
 * and act; a player whose client has no panels gets the chest fallback.
 */
package at.pelnolin.vystormchat;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class PanelsTest {

    @Test
    void panelsRenderAndTheirActionsWork() {
        // carol's client is marked as having no panels, so her /vchat at the end gets the chest
        // fallback.
        StandInServer server = Servers.start("--events", "--core-chest-players=carol");
        try {
            server.send("join alice op");
            server.send("join bob");
            server.send("join carol");
            // /vchat opens the chat panel; each later panel line triggers an action by name on the
            // panel that is open.
            server.send("alice: /vchat");
            server.await("\\[alice\\] panel chat: Chat");
            // Opens the local channel entry; listen off then stops alice hearing Local, and focus
            // makes it her writing channel.
            server.send("panel alice entries local");
            server.await("\\[alice\\]     > local: Local");
            server.send("panel alice listen off");
            server.await("\\[alice\\] You no longer hear Local\\.");
            server.send("panel alice focus");
            server.await("\\[alice\\] You now write in Local\\.");
            // The personal tab has the social spy toggle, which starts off.
            server.send("panel alice chat-tabs personal");
            server.await("\\[alice\\]     toggle spy: Social spy = off");
            server.send("panel alice spy on");
            server.await("\\[alice\\] Social spy on\\.");
            server.send("panel alice ignored");
            server.await("\\[alice\\] panel ignored: Ignored players");
            // The add-ignore dialog takes a name; after bob is answered he appears in the ignored
            // list until unignore removes him.
            server.send("panel alice add-ignore");
            server.await("\\[alice\\] dialog: Ignore a player");
            server.send("dialog alice answer bob");
            server.await("\\[alice\\]   > \\S+: bob");
            server.send("panel alice unignore");
            server.await("\\[alice\\] You no longer ignore bob\\.");
            server.send("panel alice chat");
            server.await("\\[alice\\] panel chat: Chat");
            server.send("panel alice keywords");
            server.await("\\[alice\\] panel keywords: Keywords");
            server.send("panel alice keyword-add sale");
            server.await("\\[alice\\] panel: Keyword added\\.");
            // keyword-test reports which added keyword a sample line would alert on.
            server.send("panel alice keyword-test a big sale");
            server.await("\\[alice\\] panel: That line would alert you: sale");
            server.send("alice: /vchat moderation");
            server.await("\\[alice\\] panel moderation: Moderation");
            // Slow mode set from the moderation panel is announced to every player, bob included.
            server.send("panel alice slow 5");
            server.await("\\[bob\\] Slow mode in all channels: one message every 5s\\.");
            server.send("panel alice mute-player");
            server.await("\\[alice\\] dialog: Mute a player");
            // Only the player field is filled before button 1 confirms, and the mute lasts 30m.
            server.send("dialog alice input player bob");
            server.send("dialog alice 1");
            server.await("\\[bob\\] You are muted for 30m\\.");
            server.send("alice: /vchat mutes");
            server.await("\\[alice\\]   > \\S+: bob \\(30m\\)");
            // unmute yes acts on the mute listed by the /vchat mutes line before it.
            server.send("panel alice unmute yes");
            server.await("\\[bob\\] You are no longer muted\\.");
            server.send("bob: /vchat report alice spamming");
            server.await("\\[bob\\] Saved\\.");
            server.send("alice: /vchat reports");
            server.await("\\[alice\\]   > \\S+: alice \\(open\\)");
            // case opens the report listed just before it.
            server.send("panel alice case");
            server.await("\\[alice\\] panel report: Report: alice");
            server.send("give bob diamond 3");
            server.send("bob: [inv]");
            // await returns the click line; its /vchat inventory command is sent as alice to open
            // the showcase panel.
            String view = server.await("\\[alice\\]   click \"\\[bob's inventory\\]\": run_command /vchat inventory \\S+");
            server.send("alice: " + view.substring(view.indexOf("/vchat")));
            server.await("\\[alice\\] panel showcase: ");
            server.await("\\[alice\\]   Item: Diamond");
            server.send("carol: /vchat");
            server.await("\\[carol\\] inventory: Chat");
        } finally {
            server.stop();
        }
    }
}
