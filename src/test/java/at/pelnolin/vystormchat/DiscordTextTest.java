/*
 * DiscordText's rules: pings neutralised, markdown escaped outside links, cuts by code point, webhook names
 * Discord accepts, and Discord markup read back as plain words.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DiscordTextTest {

    @Test
    void textRulesBothWays() {
        // z is the zero-width space that neutralise and webhookName insert to break pings and
        // names.
        String z = "\u200B", pings = "@everyone @Here <@&12> <@34> <@!56> @heretic";
        assertEquals("@" + z + "everyone @" + z + "Here <@" + z + "&12> <@" + z + "34> <@" + z + "!56> @heretic",
                DiscordText.neutralise(pings, false));
        // With true, user mentions stay live and only @everyone, @here and role mentions are
        // broken. @heretic is left alone in both modes.
        assertEquals("@" + z + "everyone @" + z + "Here <@" + z + "&12> <@34> <@!56> @heretic",
                DiscordText.neutralise(pings, true));
        // Markdown characters are escaped except inside the URL, and ">" is escaped only at the
        // start of a line, not in "a>b".
        assertEquals("\\*a\\* \\_b\\_ https://x.org/a_b*c \\~\\`\\\\\n\\> q a>b",
                DiscordText.escapeMarkdown("*a* _b_ https://x.org/a_b*c ~`\\\n> q a>b"));
        // The limit counts the ellipsis too: 4 gives three letters plus "…", and 2 gives one emoji
        // plus "…" without splitting a surrogate pair.
        assertEquals("abc…", DiscordText.cut("abcdef", 4));
        assertEquals("😀…", DiscordText.cut("😀😀😀", 2));
        // Trims the name, drops @, #, : and backticks, and puts z after the first letter of Clyde
        // and Discord.
        assertEquals("C" + z + "lyde1 D" + z + "iscord", DiscordText.webhookName("  @Clyde#1: Discord ``` "));
        assertNull(DiscordText.webhookName("every@one"));
        // Known user ids map to names. Unknown users, roles, channels and custom emoji fall back
        // to fixed words, and "$1" stays literal.
        assertEquals("@Ann @user @role #channel :smile: :wave: $1",
                DiscordText.fromDiscord("<@1> <@!2> <@&3> <#4> <:smile:5> <a:wave:6> $1", Map.of("1", "Ann")));
    }
}
