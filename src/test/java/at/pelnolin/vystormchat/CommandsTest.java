/*
 * The private-message root takes the first short name no other plugin owns, the rest become its
 * aliases; /discord is left out when taken.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import Vystorm.vystorm_core.commands.CommandSpec;

class CommandsTest {

    static List<String> roots(Set<String> taken) {
        return Commands.specs(null, taken::contains).stream().map(spec -> spec.name).toList();
    }

    @Test
    void messageRootTakesTheFirstFreeName() {
        List<CommandSpec> specs = Commands.specs(null, Set.of("msg", "tell", "m")::contains);
        assertEquals("w", specs.get(2).name);
        assertEquals(List.of("whisper", "pm", "dm"), specs.get(2).aliases);
        assertEquals(List.of("vchat", "channel", "msg", "reply", "ignore", "unignore", "socialspy", "mute",
                "unmute", "clearchat", "slowmode", "discord"), roots(Set.of()));
        assertEquals(List.of("vchat", "channel", "reply", "ignore", "unignore", "socialspy", "mute",
                "unmute", "clearchat", "slowmode"),
                roots(Set.of("msg", "tell", "w", "whisper", "m", "pm", "dm", "discord")));
    }
}
