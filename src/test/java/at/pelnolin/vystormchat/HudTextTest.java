/*
 * HudText's pixel rules: widths by code point, cutting to a pixel budget with "..", and short names that keep
 * surrogate pairs whole.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HudTextTest {

    @Test
    void widthsCutsAndShortNames() {
        assertEquals(2 + 3 + 4 + 5 + 6 + 7 + 4 + 9, HudText.width("il[f@x \u4E2D"));
        assertEquals(9, HudText.width("\uD83D\uDE00"));
        assertEquals("hello", HudText.fit("hello", 30));
        String cut = HudText.fit("hello world and more", 32);
        assertEquals("hello..", cut);
        assertTrue(HudText.width(cut) <= 32);
        assertEquals("..", HudText.fit("hello", 3));
        assertEquals("", HudText.fit(null, 10));
        assertEquals("Glob", HudText.shortName("  Global ", 4));
        assertEquals("ab", HudText.shortName("ab", 10));
        assertEquals("\uD83D\uDE00\uD83D\uDE00", HudText.shortName("\uD83D\uDE00\uD83D\uDE00x", 2));
    }
}
