/*
 * TabText and TabConfig: prefixes parsed as legacy or style-only MiniMessage (no clicks), names and groups kept
 * as text, the group colour looked up in lower case, TPS and ping colour steps; config defaults and clamps.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Checks TabText rendering through its MiniMessage form and TabConfig parsing of out-of-range
 * values.
 */
class TabTextTest {

    private static String mini(Component component) {
        return MiniMessage.miniMessage().serialize(component);
    }

    @Test
    void rendersPrefixesSafelyAndParsesConfig() throws Exception {
        // Legacy "&" and "§" codes, hex colours included, become colours, while an "&" not
        // followed by a code stays plain text.
        assertEquals("<red>Red", mini(TabText.safe("&cRed")));
        assertEquals("<#ff0000>X", mini(TabText.safe("§#ff0000X")));
        assertEquals("a & b", mini(TabText.safe("a & b")));
        // A click tag is dropped while a plain style tag such as bold is kept.
        assertNull(TabText.safe("<click:run_command:/op me>x").clickEvent());
        assertEquals("<bold>b", mini(TabText.safe("<bold>b")));

        YamlConfiguration yaml = new YamlConfiguration();
        // Every value here is out of range: the lone unknown sort key gives the RANK, NAME
        // default, update-ticks 5 becomes 10, timeout 1 becomes 5, a cap of 0 becomes 1 and a
        // blank name format becomes the default.
        yaml.loadFromString("sort: [bogus]\nupdate-ticks: 5\nnames:\n  format: ' '\ngroup-colors:\n  Admin: gold\n"
                + "network:\n  timeout-seconds: 1\n  max-players-per-server: 0\n");
        TabConfig config = TabConfig.parse(yaml);
        assertEquals(List.of(TabConfig.Sort.RANK, TabConfig.Sort.NAME), config.sort());
        assertEquals(List.of(10, 5, 1), List.of(config.updateTicks(), config.ttlSeconds(), config.maxPerServer()));
        assertEquals(TabConfig.DEFAULT_NAME, config.nameFormat());

        // The name "<b>eve" must come out escaped rather than bold, group "ADMIN" finds the colour
        // set for "Admin" through lower-case lookup, and the suffix "&7]" turns gray.
        TabEntry entry = new TabEntry(UUID.randomUUID(), "<b>eve", "ADMIN", "", "&7]", "", "w", 0, false);
        assertEquals("<gold>\\<b>eve</gold><gray>]",
                mini(TabText.name(config.nameFormat(), entry, config, "")));

        // TPS above 20 is shown as 20.0 and a negative one as 0.0; 19 is green, 15 is still yellow
        // and 14.9 is red.
        assertEquals("<green>20.0", mini(TabText.tps(23.4)));
        assertEquals("<red>0.0", mini(TabText.tps(-1)));
        assertEquals(List.of(NamedTextColor.GREEN, NamedTextColor.YELLOW, NamedTextColor.RED, NamedTextColor.RED),
                List.of(TabText.tps(19).color(), TabText.tps(15).color(), TabText.tps(14.9).color(),
                        TabText.ping(250).color()));
        // A ping of 100 is yellow and 250 is red.
        assertEquals(NamedTextColor.YELLOW, TabText.ping(100).color());
    }
}
