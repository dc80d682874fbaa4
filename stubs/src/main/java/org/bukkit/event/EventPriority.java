/* Stand-in for Paper 1.21's org.bukkit.event.EventPriority. */
package org.bukkit.event;

/** The order listeners run in, NORMAL before HIGH, MONITOR last. */
public enum EventPriority { NORMAL, HIGH, MONITOR }
