/* Stand-in for Paper 1.21's org.bukkit.event.Event: the base of every event (no HandlerList here). */
package org.bukkit.event;

/** Something that happened, handed to listeners. */
public abstract class Event {
}
