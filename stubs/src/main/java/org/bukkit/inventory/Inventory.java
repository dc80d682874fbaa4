/* Stand-in for Paper 1.21's org.bukkit.inventory.Inventory: slots, adding items and the holder. */
package org.bukkit.inventory;

import java.util.HashMap;

/** Slots holding item stacks. */
public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the items; what did not fit comes back keyed by the index of its argument. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getStorageContents();

    InventoryHolder getHolder();
}
