// Stand-in for Bukkit's Player: a named sender, not an operator, with an inventory.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender
{
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();

    public Player(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean isOp()
    {
        // Fixed to false here; in Bukkit it depends on the server's operator list.
        return false;
    }

    public void sendMessage(String message)
    {
        System.out.println("[" + name + "] " + message);
    }

    public PlayerInventory getInventory()
    {
        return inventory;
    }
}
