/* Stand-in for net.milkbowl.vault.economy.EconomyResponse: the outcome of a withdrawal or deposit. */
package net.milkbowl.vault.economy;

/** What a transaction did. */
public class EconomyResponse {
    /** Whether it went through. */
    public enum ResponseType { SUCCESS, FAILURE }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}
