/*
 * ChatMenu's paging rules: a requested page is clamped into the pages the list has, and a page's entries stay
 * inside the list.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChatMenuTest {

    @Test
    void pagesAreClampedToTheList() {
        assertEquals(0, ChatMenu.clampPage(3, 0, 45));
        assertEquals(0, ChatMenu.clampPage(-2, 46, 45));
        assertEquals(0, ChatMenu.clampPage(1, 45, 45));
        assertEquals(1, ChatMenu.clampPage(3, 46, 45));
        assertEquals(2, ChatMenu.clampPage(Integer.MAX_VALUE, 60, 27));
        List<Integer> entries = List.of(1, 2, 3, 4, 5);
        assertEquals(List.of(5), ChatMenu.pageEntries(entries, ChatMenu.clampPage(9, 5, 2), 2));
        assertEquals(List.of(1, 2), ChatMenu.pageEntries(entries, 0, 2));
        assertEquals(List.of(), ChatMenu.pageEntries(List.of(), ChatMenu.clampPage(4, 0, 27), 27));
    }
}
