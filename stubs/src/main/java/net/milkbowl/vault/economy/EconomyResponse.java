// Stand-in for Vault's EconomyResponse: the balance after a transaction, and whether it was made.
package net.milkbowl.vault.economy;

public class EconomyResponse
{
    public final double balance;
    private final boolean success;

    public EconomyResponse(double balance, boolean success)
    {
        this.balance = balance;
        this.success = success;
    }

    public boolean transactionSuccess()
    {
        return success;
    }
}
