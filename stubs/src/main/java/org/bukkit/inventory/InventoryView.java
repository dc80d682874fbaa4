/* Stand-in for Paper 1.21's org.bukkit.inventory.InventoryView (an interface since 1.21). */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: a top inventory over their own. */
public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();
}
