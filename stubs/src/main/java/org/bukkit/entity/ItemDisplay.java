/* Stand-in for Paper 1.21's org.bukkit.entity.ItemDisplay: its item and how it is drawn. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A display showing an item. */
public interface ItemDisplay extends Display {

    void setItemStack(ItemStack item);

    void setItemDisplayTransform(ItemDisplayTransform display);

    /** Which item model transform is drawn. */
    enum ItemDisplayTransform { NONE }
}
