// Stand-in for Bukkit's Material: a handful of item kinds.
package org.bukkit;

import java.util.Locale;

public enum Material
{
    STONE, DIRT, COBBLESTONE, WOOD, DIAMOND, IRON_INGOT, GOLD_INGOT, BREAD, ENDER_PEARL;

    // Matches a name case-blind, spaces as underscores; null when unknown.
    public static Material matchMaterial(String name)
    {
        try
        {
            // Bukkit also drops non-word characters; here they give null.
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    public int getMaxStackSize()
    {
        return this == ENDER_PEARL ? 16 : 64;
    }
}
