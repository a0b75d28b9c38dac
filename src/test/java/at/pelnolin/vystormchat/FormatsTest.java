/*
 * Formats: the name format falls back to the last entry when no permission matches; PlaceholderAPI values
 * carry formatting only when trusted, each token gets its own value and a failing hook keeps the token;
 * outside text is read as § codes, & codes or MiniMessage.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

class FormatsTest {

    @Test
    void nameFormatsPlaceholdersAndOutsideText() {
        Formats formats = new Formats(List.of(new Formats.NameFormat("vip", "chat.vip", "v"),
                new Formats.NameFormat("staff", "chat.staff", "s")));
        assertEquals("s", formats.nameFormat(Set.of("chat.staff")::contains).format());
        assertEquals("s", formats.nameFormat(node -> false).format());
        Function<String, String> papi = token -> switch (token) {
            case "%rank%" -> "<red>Admin";
            case "%tag%" -> "§cVIP <click:run_command:/op>x";
            case "%n_1%", "%n_2%" -> token.substring(3, 4);
            default -> throw new IllegalStateException("hook failed");
        };
        Component line = Formats.render("<name> %rank% %tag% %n_1%%n_2% %gone%", papi, "%RANK%"::equalsIgnoreCase,
                Placeholder.unparsed("name", "bob"));
        assertEquals("bob Admin VIP <click:run_command:/op>x 12 %gone%",
                PlainTextComponentSerializer.plainText().serialize(line));
        String mini = MiniMessage.miniMessage().serialize(line);
        // Only the trusted value keeps its colour; the untrusted click stays escaped text.
        assertEquals(List.of(true, true), List.of(mini.contains("<red>Admin"), mini.contains("\\<click")));
        assertEquals(Component.text("Tom & Jerry"), Formats.loose("Tom & Jerry"));
        assertEquals(NamedTextColor.GREEN, Formats.loose("&aHi").color());
    }
}
