// Stand-in for Bukkit's PluginManager: plug-ins by name, enabled and disabled as a server does.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager
{
    private static final Logger log = Logger.getLogger("Minecraft");
    private final Map<String, JavaPlugin> plugins = new HashMap<>();

    public JavaPlugin getPlugin(String name)
    {
        return plugins.get(name);
    }

    public void enablePlugin(JavaPlugin plugin)
    {
        plugins.put(plugin.getDescription().getName(), plugin);
        setEnabled(plugin, true);
    }

    public void disablePlugin(JavaPlugin plugin)
    {
        setEnabled(plugin, false);
    }

    // What the plug-in throws is logged, not passed on.
    private void setEnabled(JavaPlugin plugin, boolean enabled)
    {
        try
        {
            plugin.setEnabled(enabled);
        }
        catch (Throwable e)
        {
            log.log(Level.SEVERE, "Error while " + (enabled ? "enabling " : "disabling ") + plugin.getDescription().getName(), e);
        }
    }
}
