/*
 * Stand-in for Vystorm Core's placeholder value: a key resolved per viewer.
 */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.function.Function;

import org.bukkit.entity.Player;

/** A value resolved for the viewing player. */
public final class PlaceholderValue {
    public final String key;
    public final Function<Player, Object> resolver;
    public boolean asyncSafe;
    public String description = "";

    private PlaceholderValue(String key, Function<Player, Object> resolver) {
        this.key = key;
        this.resolver = resolver;
    }

    public static PlaceholderValue viewer(String key, Function<Player, Object> resolver) {
        return new PlaceholderValue(key, resolver);
    }

    /** May be resolved off the main thread. */
    public PlaceholderValue asyncSafe() {
        asyncSafe = true;
        return this;
    }

    public PlaceholderValue description(String text) {
        description = text;
        return this;
    }
}
