/* Stand-in for net.milkbowl.vault.chat.Chat: Vault's chat meta service (prefix, suffix, primary group). */
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

/** Chat meta of players; providers register it as a service. */
public abstract class Chat {
    public abstract String getPlayerPrefix(Player player);
    public abstract String getPlayerSuffix(Player player);
    public abstract String getPrimaryGroup(Player player);
}
