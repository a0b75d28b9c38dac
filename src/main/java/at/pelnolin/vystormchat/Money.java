/*
 * The paid-channel economy: a thin wrapper over the Economy service Vault (or VaultUnlocked)
 * registers. find answers null when no provider is registered; without Vault's classes it fails
 * with a LinkageError, which Hooks.refresh reads as "not installed". The calls are made on the
 * main thread (ChatService.reserve and refundOnMain); only format may come from elsewhere.
 */
package at.pelnolin.vystormchat;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Balance check, charge, refund and price text through Vault's economy. */
final class Money {

    private final Economy economy;

    private Money(Economy economy) {
        this.economy = economy;
    }

    static Money find(Plugin plugin) {
        RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager()
                .getRegistration(Economy.class);
        return registration == null || registration.getProvider() == null ? null
                : new Money(registration.getProvider());
    }

    boolean has(Player player, double amount) {
        return economy.has(player, amount);
    }

    boolean withdraw(Player player, double amount) {
        return success(economy.withdrawPlayer(player, amount));
    }

    boolean refund(Player player, double amount) {
        return success(economy.depositPlayer(player, amount));
    }

    /** The amount as the economy writes it, e.g. with its currency name. */
    String format(double amount) {
        return economy.format(amount);
    }

    private static boolean success(EconomyResponse response) {
        return response != null && response.transactionSuccess();
    }
}
