/*
 * Stand-in for Vystorm Core's inventory helpers (inventory views differ between server versions).
 */
package Vystorm.vystorm_core.compat;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Inventory view helpers. */
public interface InventoryCompatInterface {
    /** The upper inventory of a view. */
    Inventory top(InventoryView view);
}
