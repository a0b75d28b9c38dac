/*
 * Stand-in for Vystorm Core's panel action: the click being handled.
 */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** A click in a panel. */
public interface PanelAction {
    Player player();

    /** Renders the panel again after the handler. */
    void refresh();

    /** Closes the panel, then runs the task for the player. */
    void closeAndThen(Consumer<Player> task);
}
