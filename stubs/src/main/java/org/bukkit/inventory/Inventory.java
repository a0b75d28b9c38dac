/* Stand-in for org.bukkit.inventory.Inventory: numbered slots holding item stacks. */
package org.bukkit.inventory;

/** Slots 0 to size-1; empty slots hold null. */
public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    InventoryHolder getHolder();
}
