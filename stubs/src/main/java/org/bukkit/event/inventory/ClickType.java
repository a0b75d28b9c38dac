/* Stand-in for org.bukkit.event.inventory.ClickType: how a slot was clicked. */
package org.bukkit.event.inventory;

/** A click kind. */
public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, MIDDLE;

    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
