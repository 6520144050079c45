// Stand-in for Vault's EconomyResponse: the balance after a transaction.
package net.milkbowl.vault.economy;

public class EconomyResponse
{
    public final double balance;

    public EconomyResponse(double balance)
    {
        this.balance = balance;
    }
}
