/*
 * WordFilter: leetspeak, repeats and separators hit, longer words do not, broken regexes skipped, masks.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class WordFilterTest {

    @Test
    void masksDisguisedWordsButNotLongerOnes() {
        // The blank and null words and the broken regex "foo[" are skipped; "b+ar" works as a
        // regex.
        WordFilter filter = WordFilter.of(Arrays.asList("Test", " ", null), List.of("foo[", "b+ar"), "*", null);
        // "t3$7" matches "test" through leetspeak, and the flag reports that something was masked.
        assertEquals(new WordFilter.Result("a **** b", true), filter.apply("a t3$7 b"));
        // Doubled letters and separators between letters still match, and the mask covers the
        // whole span.
        assertEquals("******* *******", filter.apply("tteesst T.e s_t").text());
        // Words that only contain "test" stay unmasked and the flag is false.
        assertEquals(new WordFilter.Result("contest testing", false), filter.apply("contest testing"));
        assertEquals("***** foo[", filter.apply("bbbar foo[").text());
        // Regex-special characters in the mask come out literally.
        assertEquals("[x$] it", WordFilter.of(List.of("darn"), List.of(), "[x$]", null).apply("D4RN it").text());
        // An empty mask falls back to one "*" per character.
        assertEquals("** a", WordFilter.of(List.of("ab"), List.of(), "", null).apply("@b a").text());
        // A list with only blank words and broken regexes leaves the filter empty.
        assertTrue(WordFilter.of(List.of(" "), List.of("("), "*", null).empty());
    }
}
