/* Stand-in for org.bukkit.inventory.PlayerInventory: a player's own slots, hands and armour. */
package org.bukkit.inventory;

/** 36 storage slots (0-8 the hotbar), 4 armour slots (boots first) and the off hand. */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    ItemStack[] getStorageContents();
    ItemStack[] getArmorContents();
}
