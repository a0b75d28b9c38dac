/*
 * Stand-in for Vystorm Core's panel render context.
 */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

/** One render of a panel for a player. */
public interface PanelContext {
    Player player();

    /** The argument the panel was opened with. */
    String arg();

    /** A text of the owning plugin's language in the player's language. */
    String text(String key, Object... placeholders);
}
