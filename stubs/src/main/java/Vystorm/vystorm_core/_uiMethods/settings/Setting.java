/*
 * Stand-in for Vystorm Core's player setting: an on/off toggle read and written through callbacks.
 */
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/**
 * A toggle. The setter returns null when the value was taken, else a message for the player.
 */
public record Setting(String id, String label, String description, Predicate<Player> getter,
                      BiFunction<Player, Boolean, String> setter, String permission) {
    public static Setting toggle(String id, String label, String description, Predicate<Player> getter,
                                 BiFunction<Player, Boolean, String> setter) {
        return new Setting(id, label, description, getter, setter, "");
    }

    /** The same toggle, shown only to holders of the permission. */
    public Setting permission(String node) {
        return new Setting(id, label, description, getter, setter, node);
    }
}
