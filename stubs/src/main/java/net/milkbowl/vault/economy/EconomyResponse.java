/* Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse. */
package net.milkbowl.vault.economy;

/** The outcome of one economy call. */
public class EconomyResponse {

    /** Whether the call went through. */
    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
