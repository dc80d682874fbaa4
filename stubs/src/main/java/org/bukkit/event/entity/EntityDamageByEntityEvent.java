/* Stand-in for Paper 1.21's org.bukkit.event.entity.EntityDamageByEntityEvent. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is about to be damaged by another one. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    /** The stand-in server's constructor; Paper's also takes a cause, a source and the damage. */
    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
