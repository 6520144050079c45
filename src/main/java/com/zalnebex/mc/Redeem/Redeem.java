/*
 * The Bukkit plugin entry point. On enable it requires a Vault economy provider, writes default
 * config values, and builds MySQLData from the MySQL.Connection settings. The /redeem command
 * sends operators' "convert" requests to MySQLData.convert and other player uses to
 * MySQLData.redeem. For each stored reward, redeem calls GrantItems, which pays "money" rewards
 * into the economy and adds other rewards to the inventory as material stacks. GrantItems returns
 * how many items did not fit, so the row can be kept for later.
 */
package com.zalnebex.mc.Redeem;

import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Redeem extends JavaPlugin {

	public static Permission perms = null;
    /**
     * Static so that the static GrantItems can reach the economy; it is set by setupEconomy.
     */
    public static Economy econ = null;
    /**
     * Stays null when onEnable stops early because no economy was found.
     */
    private MySQLData data;
	private final static Logger log = Logger.getLogger("Minecraft");
	public void onEnable() 
	{
		// Without an economy, the plugin disables itself before data is created.
		if (!setupEconomy() ) 
		{
            log.info(String.format("[%s] - Disabled, Vault not found, please install Vault!", getDescription().getName()));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        //Copy Config
        getConfig().options().copyDefaults(true);
        saveConfig();
        //Load MySQL
        String host = getConfig().getString("MySQL.Connection.Host");
        int port = getConfig().getInt("MySQL.Connection.Port");
        String database = getConfig().getString("MySQL.Connection.Database");
        String username = getConfig().getString("MySQL.Connection.Username");
        String password = getConfig().getString("MySQL.Connection.Password");
        String tableName = getConfig().getString("MySQL.Connection.TableName");
        // The constructor connects straight away; a failed connection is only logged and the
        // plugin still finishes loading.
        data = new MySQLData(host, port, database, username, password, tableName);
        //Bye
        MessageHandler.showInfo("Redeem v1.6 loaded!");
	}
	public void onDisable() {
		// The check covers the case where onEnable disabled the plugin before data was created.
		if (data != null)
		{
			data.close();
		}
		MessageHandler.showInfo("Redeem v1.6 unloaded!");
    }

    public boolean onCommand(CommandSender cs, Command cmd, String commandLabel, String[] args)
    {

        if(cmd.getName().equalsIgnoreCase("redeem"))
        {
            if(args.length > 0 && args[0].equalsIgnoreCase("convert"))
            {
            	// A non-op who sends "convert" falls through to the normal redeem path below.
            	if(cs.isOp())
            	{
            		data.convert();
            		return true;
            	}
            }
            
            if(!(cs instanceof Player))
            {
               // Returning false makes Bukkit show the command's usage text, which is what a
               // console sender gets for a plain /redeem.
               return false;
            }
            data.redeem((Player)cs);
            return true;
        }
        return false;
    }
    
	private boolean setupEconomy() 
	{
        // Vault must be installed, and some economy plugin must have registered an Economy
        // provider with the services manager.
        if (getServer().getPluginManager().getPlugin("Vault") == null) 
        {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) 
        {
            return false;
        }
        econ = rsp.getProvider();
        if (econ != null)
       	{
        	return true;
       	}
       	else
       	{
       		return false;
       	}
   	}
	
    /**
     * Returns -1 for an unknown material or a bad damage value, 0 when everything was given or the
     * money was deposited, and otherwise the number of items that did not fit.
     */
    public static int GrantItems(Player pl, String skit, int count)
    {
        int i = 0;
        String pname = pl.getName();
        // "wool:14" splits into {"wool", "14"}, which gives material wool with damage 14.
        String[] kit = skit.split(":");
        //If kit name is "money", we give em money
        if(kit[0].equalsIgnoreCase("money"))
        {
            if(econ != null && econ.hasAccount(pname))
            {
                //Well let's give em some cash
                double money = count;
                EconomyResponse ecoRep = econ.depositPlayer(pname, money);
                if(ecoRep.transactionSuccess())
                {
                    pl.sendMessage("You have just received"+econ.format(money));
                    pl.sendMessage("New balance : "+econ.format(ecoRep.balance));
                    return 0;
                }
            }
            else
            {
                pl.sendMessage("You should have some money but there is a Vault error!");
                // A failed lookup or deposit does not return here; control falls through to the
                // item handling below with kit name "money".
                MessageHandler.showError("Vault error or account not found!");
            }
        }
        //It's items!
        //Turn kit name to item ID
        Material material = Material.matchMaterial(kit[0]);
        if(material == null)
        {
            MessageHandler.showError("This item "+kit[0]+" is not valid!");
            pl.sendMessage("\""+kit[0]+"\" is not an item name!");
            return -1;
        }
        //Define the player's inventory
        PlayerInventory inventory = pl.getInventory();
        //Check for damage value
        int damage = -1;//Additive value, -1 will specify no damage
        if(kit.length > 1)
        {
            try
            {
                damage = Integer.parseInt(kit[1]);
            }
            catch(NumberFormatException e)
            {
                MessageHandler.showError("Invalid damage value!");
                pl.sendMessage(kit[1]+" is not a valid number!");
                return -1;
            }
        }
        //Give them the items!
        int left = 0;//Items that addItem could not place
        // Example: count 150 with enough room adds stacks of 64, 64 and 22, and i ends at -42. If
        // no empty slot is left after the first stack, the loop stops with i at 86.
        for(i = count; i > 0 && inventory.firstEmpty() != -1; i -= 64)//While items remain and the inventory has an empty slot
        {
            if(i >= 64)
            {
                ItemStack stack = new ItemStack(material, 64);
                if(damage > -1)
                {
                    stack.setDurability((short) damage);
                }
                // addItem returns the parts it could not store, and their amounts are added to the
                // leftover.
                for(ItemStack rest : inventory.addItem(stack).values()) left += rest.getAmount();
            }else{//Not enough items for a full stack, add on the fly count
                ItemStack stack = new ItemStack(material, i);
                if(damage > -1)
                {
                    stack.setDurability((short) damage);
                }
                for(ItemStack rest : inventory.addItem(stack).values()) left += rest.getAmount();
            }
        }
        if(i < 0) i = 0;//The last subtraction can go below zero
        i += left;
        // With count 150 and the loop stopped at i 86 and left 0, the player receives 64 and the
        // overflow is 86.
        int received = count-i;//In cases of overflow, count will always be higher than overflow value
        pl.sendMessage("You received " + received + " " + material.toString());
        if(i > 0) 
        {
        	pl.sendMessage("There is " + i + " " + material.toString() + " that do not fit in your inventory. Make some room and try again!");
        }
        // MySQLData.redeem deletes the row on 0 and otherwise stores "name overflow" for a later
        // redeem.
        return i;//Return the overflow count
    }

}
