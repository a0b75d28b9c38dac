/* Stand-in for org.bukkit.inventory.InventoryHolder: the owner of an inventory (menus identify themselves by it). */
package org.bukkit.inventory;

/** Owns an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
