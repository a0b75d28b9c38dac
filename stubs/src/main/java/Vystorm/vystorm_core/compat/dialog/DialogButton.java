/*
 * Stand-in for Vystorm Core's dialog button.
 */
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** A button; the action gets the inputs as they were when it was pressed. */
public record DialogButton(Component label, Action action) {
    /** What a button does. */
    @FunctionalInterface
    public interface Action {
        void run(Player who, Response response);
    }

    /** The input values of an answered dialog. */
    public record Response(Map<String, String> values) {
        public String getText(String key) { return values.get(key); }
    }
}
