/* Stand-in for Paper 1.21's org.bukkit.event.inventory.InventoryInteractEvent. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A player acts in an open inventory view. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    /**
     * Plain flag; Bukkit stores cancellation as Result DENY, which isCancelled reads.
     */
    private boolean cancelled;

    public InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean toCancel) {
        cancelled = toCancel;
    }
}
