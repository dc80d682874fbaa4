/* Stand-in for Paper 1.21's org.bukkit.inventory.InventoryHolder. */
package org.bukkit.inventory;

/** Whatever owns an inventory; custom menus hold their own. */
public interface InventoryHolder {

    Inventory getInventory();
}
