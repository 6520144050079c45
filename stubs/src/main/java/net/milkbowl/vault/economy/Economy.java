// Stand-in for Vault's Economy: the members Redeem calls.
package net.milkbowl.vault.economy;

public interface Economy
{
    boolean hasAccount(String playerName);

    EconomyResponse depositPlayer(String playerName, double amount);

    String format(double amount);
}
