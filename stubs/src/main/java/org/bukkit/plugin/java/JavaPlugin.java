// Stand-in for Bukkit's JavaPlugin: what the server hands a plug-in, and its config.yml.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin
{
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    // The server calls this once it has made the plug-in.
    public final void init(Server server, PluginDescriptionFile description, File dataFolder)
    {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
    }

    public void onEnable()
    {
    }

    public void onDisable()
    {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        return false;
    }

    public final Server getServer()
    {
        return server;
    }

    public final PluginDescriptionFile getDescription()
    {
        return description;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    // The state changes before onEnable or onDisable runs, as on a server.
    public final void setEnabled(boolean enabled)
    {
        if (this.enabled != enabled)
        {
            this.enabled = enabled;
            if (enabled)
            {
                onEnable();
            }
            else
            {
                onDisable();
            }
        }
    }

    // config.yml in the data folder, over the defaults in the plug-in's own config.yml.
    public FileConfiguration getConfig()
    {
        if (config == null)
        {
            config = new FileConfiguration(getClass().getClassLoader().getResourceAsStream("config.yml"), new File(dataFolder, "config.yml"));
        }
        return config;
    }

    public void saveConfig()
    {
        // Bukkit's saveConfig logs a failed write; here it is thrown unchecked.
        getConfig().save(new File(dataFolder, "config.yml"));
    }
}
