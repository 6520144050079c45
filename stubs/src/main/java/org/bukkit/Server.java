// Stand-in for the Bukkit server: loads the plug-in that plugin.yml names and hands it typed commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.Vault;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface; this is a concrete class that tests build directly.
 */
public class Server
{
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, Player> players = new HashMap<>();
    private final Vault vault;
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender()
    {
        public boolean isOp()
        {
            return true;
        }

        public void sendMessage(String message)
        {
            System.out.println(message);
        }
    };

    // Enables Vault unless told not to, then the plug-in, each with a data folder in pluginsFolder.
    public Server(File pluginsFolder, boolean withVault) throws ReflectiveOperationException
    {
        vault = withVault ? new Vault() : null;
        if (vault != null)
        {
            enable(vault, new PluginDescriptionFile(Map.of("name", "Vault")), pluginsFolder);
        }
        // Only the plug-in whose plugin.yml is on the class path loads, where a Bukkit server
        // loads each plug-in jar in its plug-ins folder.
        PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml")));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        enable(plugin, description, pluginsFolder);
    }

    private void enable(JavaPlugin loaded, PluginDescriptionFile description, File pluginsFolder)
    {
        loaded.init(this, description, new File(pluginsFolder, description.getName()));
        pluginManager.enablePlugin(loaded);
    }

    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    public ServicesManager getServicesManager()
    {
        return servicesManager;
    }

    // A player joins on first use, with an empty inventory and an economy account.
    public Player getPlayer(String name)
    {
        // Bukkit's getPlayer returns null for a name that is not online; this never returns null.
        return players.computeIfAbsent(name, joining ->
        {
            if (vault != null)
            {
                vault.createPlayerAccount(joining);
            }
            return new Player(joining);
        });
    }

    // A typed line "<sender> <command> [args]", where the sender is console or a player's name.
    public void dispatch(String line)
    {
        String[] words = line.trim().split("\\s+");
        if (words.length < 2)
        {
            return;
        }
        CommandSender sender = words[0].equalsIgnoreCase("console") ? console : getPlayer(words[0]);
        String name = words[1].toLowerCase();
        Map<String, Object> command = plugin.getDescription().getCommands().get(name);
        if (command == null || !plugin.isEnabled())
        {
            sender.sendMessage("Unknown command, or its plug-in is disabled: " + name);
        }
        else if (!plugin.onCommand(sender, new Command(name), words[1], Arrays.copyOfRange(words, 2, words.length)))
        {
            sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", words[1]));
        }
    }

    // Any argument starts the server without Vault.
    public static void main(String[] args) throws Exception
    {
        Server server = new Server(new File("plugins"), args.length == 0);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            server.dispatch(line);
        }
        server.getPluginManager().disablePlugin(server.plugin);
    }
}
