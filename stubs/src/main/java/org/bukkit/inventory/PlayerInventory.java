// Stand-in for Bukkit's PlayerInventory: 36 slots of stacks up to their kind's size.
package org.bukkit.inventory;

import java.util.HashMap;

public class PlayerInventory
{
    private final ItemStack[] slots = new ItemStack[36];

    public ItemStack[] getContents()
    {
        return slots.clone();
    }

    public int firstEmpty()
    {
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i] == null)
            {
                return i;
            }
        }
        return -1;
    }

    // Fills stacks of the same kind and damage, then empty slots; returns what did not fit.
    public HashMap<Integer, ItemStack> addItem(ItemStack... items)
    {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++)
        {
            // A null item throws NullPointerException here, where Bukkit's addItem documents
            // IllegalArgumentException.
            ItemStack item = items[i];
            int amount = item.getAmount();
            for (int pass = 0; pass < 2; pass++)
            {
                for (int s = 0; s < slots.length && amount > 0; s++)
                {
                    if (pass == 1 && slots[s] == null)
                    {
                        slots[s] = new ItemStack(item.getType(), 0, item.getDurability());
                    }
                    ItemStack slot = slots[s];
                    if (slot != null && slot.getType() == item.getType() && slot.getDurability() == item.getDurability())
                    {
                        int moved = Math.min(amount, item.getType().getMaxStackSize() - slot.getAmount());
                        slot.setAmount(slot.getAmount() + moved);
                        amount -= moved;
                    }
                }
            }
            if (amount > 0)
            {
                left.put(i, new ItemStack(item.getType(), amount, item.getDurability()));
            }
        }
        return left;
    }
}
