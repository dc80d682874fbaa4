/* Stand-in for Paper 1.21's org.bukkit.event.inventory.InventoryDragEvent. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** Items dragged over slots of an open view. */
public class InventoryDragEvent extends InventoryInteractEvent {

    /** The stand-in's constructor; Paper's also takes the cursors and the slots. */
    public InventoryDragEvent(InventoryView what) {
        super(what);
    }
}
