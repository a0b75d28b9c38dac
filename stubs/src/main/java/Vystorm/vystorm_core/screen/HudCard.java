/*
 * Stand-in for Vystorm Core's HUD card, shown in the corner window.
 */
package Vystorm.vystorm_core.screen;

import org.bukkit.inventory.ItemStack;

/**
 * A card: icon (may be null), title and value, progress (-1 for none), accent colour, one or two
 * lines of text (the second may be null), and whether to highlight it.
 */
public record HudCard(ItemStack icon, String title, String value, int progress, Accent accent,
                      String line, String second, boolean highlight) {
    /** The card's accent colour. */
    public enum Accent { GOLD }
}
