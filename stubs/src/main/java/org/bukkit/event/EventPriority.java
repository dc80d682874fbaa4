/* Stand-in for Paper 1.21's org.bukkit.event.EventPriority. */
package org.bukkit.event;

/** The order listeners run in, LOWEST first and MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
