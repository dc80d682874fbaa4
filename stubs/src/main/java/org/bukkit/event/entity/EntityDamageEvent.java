/* Stand-in for Paper 1.21's org.bukkit.event.entity.EntityDamageEvent (its cause and amount left out). */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity is about to take damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    /** The stand-in server's constructor; Paper's also takes a cause, a source and the damage. */
    public EntityDamageEvent(Entity damagee) {
        super(damagee);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
