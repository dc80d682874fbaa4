/*
 * Stand-in for Paper 1.21's org.bukkit.configuration.MemoryConfiguration: a root section kept
 * only in memory.
 */
package org.bukkit.configuration;

/**
 * A configuration that lives in memory only.
 */
public class MemoryConfiguration extends MemorySection {

    public MemoryConfiguration() {
    }
}
