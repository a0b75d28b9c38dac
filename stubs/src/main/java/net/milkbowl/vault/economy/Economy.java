/* Stand-in for net.milkbowl.vault.economy.Economy: Vault's economy service. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** Balances of players; providers register it as a service. */
public interface Economy {
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
    String format(double amount);
}
