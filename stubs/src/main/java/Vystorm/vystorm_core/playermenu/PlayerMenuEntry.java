/*
 * Stand-in for Vystorm Core's player menu entry: an icon shown to a viewer about a target player.
 */
package Vystorm.vystorm_core.playermenu;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** An entry, sorted by priority. */
public record PlayerMenuEntry(String id, int priority, BiPredicate<Player, Player> visible,
                              BiFunction<Player, Player, ItemStack> icon, Click click) {
    /** A click on the entry. */
    @FunctionalInterface
    public interface Click {
        PlayerMenu.Result run(Player viewer, Player target, ClickType click);
    }

    public static Builder builder(String id) { return new Builder(id); }

    /** Entry builder. */
    public static final class Builder {
        private final String id;
        private int priority;
        private BiPredicate<Player, Player> visible = (viewer, target) -> true;
        private BiFunction<Player, Player, ItemStack> icon;
        private Click click;

        private Builder(String id) { this.id = id; }

        public Builder priority(int value) { priority = value; return this; }

        public Builder visibleWhen(BiPredicate<Player, Player> test) { visible = test; return this; }

        public Builder icon(BiFunction<Player, Player, ItemStack> make) { icon = make; return this; }

        public Builder onClick(Click run) { click = run; return this; }

        public PlayerMenuEntry build() { return new PlayerMenuEntry(id, priority, visible, icon, click); }
    }
}
