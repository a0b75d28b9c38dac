/* Stand-in for org.bukkit.inventory.meta.ItemMeta: an item's custom name and lore (Paper's component accessors). */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

/** Name and lore of an item; null when unset. */
public interface ItemMeta {
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<? extends Component> lines);
    /** Forces the enchanted look on or off; null leaves it to the item. */
    void setEnchantmentGlintOverride(Boolean glint);
    Boolean getEnchantmentGlintOverride();
}
