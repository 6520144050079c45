// Stand-in for the Vault plug-in, with a small economy of its own: accounts by player name.
package net.milkbowl.vault;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike the real Vault plug-in, which only bridges to other economy plug-ins, this class is
 * itself the economy.
 */
public class Vault extends JavaPlugin implements Economy
{
    private final Map<String, Double> accounts = new HashMap<>();

    public void onEnable()
    {
        getServer().getServicesManager().register(Economy.class, this);
    }

    public void createPlayerAccount(String playerName)
    {
        accounts.putIfAbsent(playerName, 0.0);
    }

    public double getBalance(String playerName)
    {
        return accounts.getOrDefault(playerName, 0.0);
    }

    public boolean hasAccount(String playerName)
    {
        return accounts.containsKey(playerName);
    }

    // A negative deposit is refused.
    public EconomyResponse depositPlayer(String playerName, double amount)
    {
        return amount < 0 ? new EconomyResponse(getBalance(playerName), false) : new EconomyResponse(accounts.merge(playerName, amount, Double::sum), true);
    }

    public String format(double amount)
    {
        return String.format("%.2f", amount);
    }
}
