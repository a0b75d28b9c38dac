/*
 * ChatDock's tile rules: the tab row fits 150 pixels by dropping quiet tabs from the end, with the unread total
 * at the right; lines oldest first; no tile without lines; the highlight; configured colours; tab marks.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core.screen.DockColor;
import Vystorm.vystorm_core.screen.DockLine;
import Vystorm.vystorm_core.screen.DockView;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;

import org.junit.jupiter.api.Test;

class ChatDockTest {

    /**
     * Joins the text of a line's pieces, leaving their colours out.
     */
    private static String text(DockLine line) {
        StringBuilder out = new StringBuilder();
        line.pieces().forEach(piece -> out.append(piece.text()));
        return out.toString();
    }

    @Test
    void tileRowsColoursAndMarks() {
        List<ChatDock.Tab> tabs = new ArrayList<>();
        // Twelve tabs, more than the row fits: Tab0 is selected and Tab5 is the only one with
        // unread lines (2).
        for (int i = 0; i < 12; i++) tabs.add(new ChatDock.Tab("Tab" + i, DockColor.TEXT, i == 5 ? 2 : 0, i == 0));
        // Given newest first, with the flag set on the [G] line.
        List<ChatDock.Line> lines = List.of(new ChatDock.Line("[G] ", DockColor.GOLD, "bob", "new", true),
                new ChatDock.Line("[L] ", DockColor.AQUA, "amy", "old", false));
        // Expects the tab row plus the two lines.
        DockView view = ChatDock.compose(tabs, lines, true);
        assertEquals(3, view.lines().size());
        String row = text(view.lines().getFirst());
        // The selected tab is bracketed; the quiet tabs after Tab5 are dropped while Tab5 and its
        // count stay, and the unread total +2 sits at the right.
        assertTrue(row.startsWith("[Tab0]  Tab1") && row.endsWith("Tab5 2") && !row.contains("Tab6"), row);
        assertEquals("+2", view.lines().getFirst().right().text());
        assertEquals("[L] amy: old", text(view.lines().get(1)));
        // Lines come out oldest first, and the flagged line is marked with @.
        assertEquals("@ [G] bob: new", text(view.lines().get(2)));
        assertTrue(view.highlight());
        // With false as the last argument the view holds only the one line and no highlight.
        DockView plain = ChatDock.compose(tabs, List.of(lines.get(1)), false);
        assertEquals(1, plain.lines().size());
        assertFalse(plain.highlight());
        // Without lines the result is the empty view, even when tabs have unread lines.
        assertEquals(DockView.EMPTY, ChatDock.compose(tabs, List.of(), true));
        // Accepts & and § codes in either case with spaces around, names with a space, and hex
        // with or without # that equals a palette colour; unknown codes and null give TEXT.
        assertEquals(DockColor.RED, ChatDock.colour("&c"));
        assertEquals(DockColor.BLACK, ChatDock.colour("§0"));
        assertEquals(DockColor.WHITE, ChatDock.colour(" &F "));
        assertEquals(DockColor.DARK_RED, ChatDock.colour("dark red"));
        assertEquals(DockColor.AQUA, ChatDock.colour("#55ffff"));
        assertEquals(DockColor.YELLOW, ChatDock.colour("ffff55"));
        assertEquals(DockColor.TEXT, ChatDock.colour("&z"));
        assertEquals(DockColor.TEXT, ChatDock.colour(null));
        ChatTabs.Tab mention = new ChatTabs.Tab("g", "Global", NamedTextColor.GREEN, 1, TabBook.Mark.MENTION);
        // A mention mark turns red only when both flags are true, otherwise orange.
        assertEquals(DockColor.RED, ChatDock.mirror(mention, true, true).colour());
        assertEquals(DockColor.ORANGE, ChatDock.mirror(mention, false, true).colour());
        assertEquals(DockColor.ORANGE, ChatDock.mirror(mention, true, false).colour());
        // The selected tab's name is cut to four letters, and its green carries over.
        ChatDock.Tab selected = ChatDock.mirror(
                new ChatTabs.Tab("g", "Global", NamedTextColor.GREEN, 0, TabBook.Mark.SELECTED), true, true);
        assertEquals(new ChatDock.Tab("Glob", DockColor.GREEN, 0, true), selected);
    }
}
