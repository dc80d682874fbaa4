/* Stand-in for Paper 1.21's org.bukkit.entity.Item: the dropped item World.dropItemNaturally gives back. */
package org.bukkit.entity;

/** An item lying on the ground. */
public interface Item extends Entity {
}
