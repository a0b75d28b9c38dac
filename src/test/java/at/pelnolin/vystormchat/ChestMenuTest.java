/*
 * Without Core's panels, Core's main-menu entry and /vchat open the chest menu; channel icons focus, hide
 * and send once, and the ignored, keywords, moderation and mutes chests act through their dialogs.
 */
package at.pelnolin.vystormchat;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Clicks are given as slot, then an optional button (right, shift_left). Dialog answers and inputs
 * go through the server's console. Each await checks what the player sees next.
 */
class ChestMenuTest {

    @Test
    void chestsAndTheirDialogsActOnClicks() {
        // Starting without Core's panels makes chat menus fall back to chest inventories.
        StandInServer server = Servers.start("--core-without=panels");
        try {
            // Alice is an op so she can open the moderation chest later.
            server.send("join alice op");
            server.send("join bob");
            server.send("alice: /vmenu chat");
            server.await("\\[alice\\] inventory: Chat");
            // A right click on slot 2 (World) hides that channel for alice.
            server.send("click alice 2 right");
            server.await("\\[alice\\] You no longer hear World\\.");
            // A left click on slot 1 focuses Local. The refreshed icon then shows a glint and
            // "Writing here".
            server.send("click alice 1");
            server.await("\\[alice\\] slot 1: Local \\[grass_block, glint\\] \\| Writing here");
            // Shift-left on Global opens a dialog. Its answer is sent once to that channel and
            // does not change the focus.
            server.send("click alice 0 shift_left");
            server.await("\\[alice\\] dialog: Message to Global");
            server.send("dialog alice answer hello once");
            server.await("\\[bob\\] \\[G\\] alice » hello once");
            server.send("click alice 20");
            server.await("\\[alice\\] inventory: Ignored players");
            // Slot 13 in the ignored chest opens the add dialog. The answered name then appears as
            // a head in slot 0, and clicking that head removes it.
            server.send("click alice 13");
            server.await("\\[alice\\] dialog: Ignore a player");
            server.send("dialog alice answer bob");
            server.await("\\[alice\\] slot 0: bob \\[player_head\\]");
            server.send("click alice 0");
            server.await("\\[alice\\] You no longer ignore bob\\.");
            server.send("alice: /vchat");
            server.await("\\[alice\\] slot 23: Keywords");
            // Slot 12 of the keywords chest adds a keyword through a dialog, and the new keyword
            // shows as a name tag in slot 0.
            server.send("click alice 23");
            server.await("\\[alice\\] inventory: Keywords");
            server.send("click alice 12");
            server.await("\\[alice\\] dialog: Add keyword");
            server.send("dialog alice answer sale");
            server.await("\\[alice\\] slot 0: sale \\[name_tag\\]");
            server.send("alice: /vchat moderation");
            server.await("\\[alice\\] inventory: Moderation");
            // Slot 12 of the moderation chest sets a 3 s slow mode for all channels, announced to
            // bob.
            server.send("click alice 12");
            server.await("\\[bob\\] Slow mode in all channels: one message every 3s\\.");
            server.send("click alice 16");
            server.await("\\[alice\\] dialog: Mute a player");
            // The player field is filled first, then button 1 confirms. The resulting mute lasts
            // 30m.
            server.send("dialog alice input player bob");
            server.send("dialog alice 1");
            server.await("\\[bob\\] You are muted for 30m\\.");
            server.send("alice: /vchat moderation");
            // Reopening the menu shows the mute counted on slot 14.
            server.await("\\[alice\\] slot 14: Mutes \\[paper\\] \\| 1 active");
            server.send("click alice 14");
            server.await("\\[alice\\] slot 0: bob \\[player_head\\]");
            // Clicking the muted player's head opens an unmute dialog, and its button 1 lifts the
            // mute.
            server.send("click alice 0");
            server.await("\\[alice\\] dialog: Unmute");
            server.send("dialog alice 1");
            server.await("\\[bob\\] You are no longer muted\\.");
        } finally {
            server.stop();
        }
    }
}
