/*
 * ChatHud's card rules: the tab row drops quiet tabs from the right until it fits (unread and focused tabs
 * stay), the unread total, one or two lines with their PM and mention marks, and the highlight.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * compose and line are used here without a running server, so the card text can be checked as
 * plain strings.
 */
class ChatHudTest {

    @Test
    void composeFitsTheRowAndShowsTheNewestLines() {
        List<ChatHud.Tab> tabs = new ArrayList<>();
        tabs.add(new ChatHud.Tab("Glob", 0, true));
        // Ten tabs are built and only Tab8 has unread lines (3). The first tab, Glob, is the
        // focused one.
        for (int i = 1; i < 10; i++) tabs.add(new ChatHud.Tab("Tab" + i, i == 8 ? 3 : 0, false));
        Function<String, String> labels = id -> ChatHistory.PM.equals(id) ? "PM" : "Glob";
        // Entry's last two flags are mention and own. The list passed to compose starts with the
        // newest line.
        ChatHistory.Entry mention = new ChatHistory.Entry(2, "global", "bob", "hi", true, false);
        ChatHistory.Entry ownPm = new ChatHistory.Entry(1, ChatHistory.PM, "amy", "yo", false, true);
        ChatHud.View view = ChatHud.compose(tabs, List.of(mention, ownPm), 2, labels);
        // "+3" is the unread total. Only Tab8 adds to it.
        assertEquals("+3", view.value());
        assertTrue(view.title().startsWith("[Glob]  Tab1"), view.title());
        // Tab9 is quiet and rightmost, so it is dropped to fit the row. Tab8 stays because it has
        // unread lines.
        assertTrue(view.title().endsWith("Tab8 3"), view.title());
        assertFalse(view.title().contains("Tab9"), view.title());
        // The tab row must fit within 160 minus the width of the value text and 8.
        assertTrue(HudText.width(view.title()) <= 160 - HudText.width("+3") - 8);
        // An own line gets a ">" after its label, and a mention gets a leading "@". Here the label
        // comes from the labels function, PM for the PM channel and Glob otherwise.
        assertEquals("PM > amy: yo", view.older());
        assertEquals("@ [Glob] bob: hi", view.newest());
        assertTrue(view.highlight());
        // With one line, only the first entry (the own PM) is shown. No tabs give an empty value,
        // and without the mention there is no highlight.
        ChatHud.View one = ChatHud.compose(List.of(), List.of(ownPm, mention), 1, labels);
        assertEquals("", one.older());
        assertEquals("", one.value());
        assertFalse(one.highlight());
        assertEquals("PM amy: yo", ChatHud.line(new ChatHistory.Entry(1, ChatHistory.PM, "amy", "yo", false, false), labels));
        // A one-line view has no second card line, so the shown entry becomes the card's main
        // line.
        assertEquals(null, ChatHud.card(one).second());
        assertEquals("PM > amy: yo", ChatHud.card(one).line());
    }
}
