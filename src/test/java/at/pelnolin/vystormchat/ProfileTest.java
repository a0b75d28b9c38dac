/*
 * Profile: read back (lowercased, malformed dropped, defaults, not dirty), Discord notices, keyword limits.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProfileTest {

    @Test
    void readsBackWhatItWritesAndDropsMalformedEntries() throws Exception {
        UUID id = new UUID(0, 1), other = new UUID(0, 2);
        Profile profile = Profile.fromYaml(id, "focus: Trade\nleft: [Global]\nignored: [' " + other + " ', nope]\n"
                + "mention-sound: false\nkeywords: [' gold   ore ', GOLD ORE, x]\ndiscord-notices: {global: hook, Bad: x}\n");
        assertEquals("trade", profile.focus());
        assertEquals(Set.of("global"), profile.left);
        assertEquals(Set.of(other), profile.ignored);
        assertFalse(profile.keywordSound());
        assertEquals(List.of("gold ore"), profile.keywords());
        assertFalse(profile.takeDirty());
        assertFalse(profile.firstDiscordPost("global", "hook"));
        assertTrue(profile.firstDiscordPost("global", "other") && profile.takeDirty());
        profile.spy(true);
        assertEquals(profile.toYaml(), Profile.fromYaml(id, profile.toYaml()).toYaml());
    }

    @Test
    void keywordListLimits() {
        Profile profile = new Profile(new UUID(0, 3));
        assertTrue(profile.addKeyword("ab", 0));
        assertFalse(profile.addKeyword("cd", 0));
        assertFalse(profile.addKeyword(" a ", 5));
        assertFalse(profile.addKeyword("AB", 5));
        for (int i = 0; i < 30; i++) profile.addKeyword("kw" + i, 50);
        assertEquals(20, profile.keywords().size());
        assertTrue(profile.removeKeyword(" KW0 "));
        assertFalse(profile.removeKeyword("kw0"));
    }
}
