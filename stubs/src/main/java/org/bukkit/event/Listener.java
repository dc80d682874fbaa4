/* Stand-in for Paper 1.21's org.bukkit.event.Listener. */
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
