/* Stand-in for org.bukkit.inventory.InventoryView: what a player has open, top and bottom. */
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** An open inventory screen. */
public interface InventoryView {
    Inventory getTopInventory();
    Player getPlayer();
}
