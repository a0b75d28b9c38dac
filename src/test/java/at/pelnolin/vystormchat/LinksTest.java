/*
 * Links: what counts as a link, trailing punctuation cut, allowed domains and subdomains, censoring.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LinksTest {

    @Test
    void findsLinksAndCensorsOnlyForeignDomains() {
        // The span runs from 6 to 17: "check " is 6 characters and "example.com" is 11. The
        // closing dot is left outside the link.
        assertEquals(List.of(new Links.Found(6, 17, "example.com")), Links.find("check example.com."));
        // Wrapping brackets and trailing ")." are cut off the link.
        assertEquals("https://x.io/a?b=c", Links.find("(see https://x.io/a?b=c).").get(0).text());
        // An e-mail address, a version number and "example.community" are not counted as links.
        assertTrue(Links.find("mail me@example.com, v1.2.3 or example.community").isEmpty());
        // Allowed entries are trimmed and compared without regard to case, and the empty entry
        // allows nothing.
        Set<String> allowed = Set.of(" Example.com ", "");
        // Subdomains, upper case, a scheme and a port still match the allowed domain, but a name
        // that merely ends in the same letters does not.
        assertTrue(Links.allowed("https://www.cdn.EXAMPLE.com:443/x", allowed));
        assertFalse(Links.allowed("badexample.com", allowed));
        // Only foreign links are replaced, and the punctuation after them stays. When nothing
        // needs censoring, censor returns null.
        assertEquals("go [x], example.com/ok and [x].",
                Links.censor("go evil.net, example.com/ok and www.bad.org.", allowed, "[x]"));
        assertNull(Links.censor("only example.com here", allowed, "[x]"));
    }
}
