/* Stand-in for org.bukkit.inventory.meta.SkullMeta: a player head's owner. */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** Meta of a player head. */
public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
