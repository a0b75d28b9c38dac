/*
 * Channel: parseAll drops entries with a bad id or scope and mends bad values (clamps, tab names, slashes,
 * prefixes and aliases taken twice); route picks the longest quick prefix, honours backslash escapes and
 * sends bare prefixes or a switched-off feature to the focused channel.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ChannelTest {

    static Settings settings(String yaml) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return new Settings(config, Logger.getLogger("test"));
    }

    @Test
    void parseAllDropsBadEntriesAndMendsBadValues() throws Exception {
        Map<String, Channel> channels = settings("""
                channels:
                  Trade: {quick-prefix: '$', aliases: ['/TC', 'no way'], cooldown: -3, radius: 0, cost: -1,
                          client-tab: weird, forward-command: '/say', worlds: [' Nether ', '']}
                  "bad id": {}
                  odd: {scope: galaxy}
                  party: {scope: ' Party ', quick-prefix: '$', aliases: [tc, pc]}
                """).channels;
        assertEquals(List.of("trade", "party"), List.copyOf(channels.keySet()));
        Channel t = channels.get("trade");
        assertEquals("Trade [tc] 0 1 0.0 none say [nether] true", t.displayName() + " " + t.aliases() + " "
                + t.cooldownSeconds() + " " + t.radius() + " " + t.cost() + " " + t.clientTab() + " "
                + t.forwardCommand() + " " + t.worlds() + " " + t.inWorld("NETHER"));
        Channel p = channels.get("party");
        assertEquals("PARTY  [pc] party", p.scope() + " " + p.quickPrefix() + " " + p.aliases() + " " + p.clientTab());
    }

    @Test
    void routeTakesTheLongestPrefixAndHonoursEscapes() throws Exception {
        Settings s = settings("channels: {a: {quick-prefix: '!'}, b: {quick-prefix: '!!'}, c: {quick-prefix: '# '}}");
        assertRoute(s, "!!hi", "b hi");
        assertRoute(s, "! hi ", "a hi");
        assertRoute(s, "# x", "c x");
        // Escapes and lines that are no prefixed message go to the focused channel a.
        assertRoute(s, "\\!hi", "a !hi");
        assertRoute(s, "\\#x", "a #x");
        assertRoute(s, "#x", "a #x");
        assertRoute(s, "\\o/", "a \\o/");
        assertRoute(s, "! ! !", "a ! ! !");
        assertRoute(settings("quick-prefixes: {enabled: false}\nchannels: {a: {quick-prefix: '!'}}"), "!hi", "a !hi");
    }

    private static void assertRoute(Settings s, String raw, String expected) {
        Channel.Prefixed routed = Channel.route(s, raw, () -> s.channel("a"));
        assertEquals(expected, routed.channel().id() + " " + routed.text(), raw);
    }
}
