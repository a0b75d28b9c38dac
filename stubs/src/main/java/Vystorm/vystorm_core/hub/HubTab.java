/*
 * Stand-in for Vystorm Core's hub tab: a titled page of Core's hub drawn per player on a canvas.
 */
package Vystorm.vystorm_core.hub;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** A hub tab, sorted by {@code order}. */
public record HubTab(String id, Function<Player, Component> title, int order, Predicate<Player> visible,
                     BiConsumer<HubCanvas, Player> render) {
    /** A tab whose title is made in the viewer's language. */
    public static HubTab localized(String id, Function<Player, Component> title, int order,
                                   Predicate<Player> visible, BiConsumer<HubCanvas, Player> render) {
        return new HubTab(id, title, order, visible, render);
    }
}
