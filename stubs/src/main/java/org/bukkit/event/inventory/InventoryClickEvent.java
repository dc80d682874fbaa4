/* Stand-in for Paper 1.21's org.bukkit.event.inventory.InventoryClickEvent. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a slot of an open view; raw slots past the top inventory are in the player's own. */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;

    /** The stand-in server's constructor; Paper's also takes the slot type, the click and the action. */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot in the clicked inventory: below the top, the player's 27 storage slots come first, then the hotbar. */
    public int getSlot() {
        int own = rawSlot - getView().getTopInventory().getSize();
        return own < 0 ? rawSlot : own < 27 ? own + 9 : own - 27;
    }

    public Inventory getClickedInventory() {
        return rawSlot < getView().getTopInventory().getSize() ? getView().getTopInventory()
                : getView().getBottomInventory();
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory().getItem(getSlot());
    }
}
