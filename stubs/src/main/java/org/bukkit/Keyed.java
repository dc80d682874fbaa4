/*
 * Stand-in for Paper 1.21's org.bukkit.Keyed: anything that has a namespaced key, such as
 * materials, particles and enchantments.
 */
package org.bukkit;

/**
 * An object identified by a {@link NamespacedKey}.
 */
public interface Keyed {

    /** The key of this object. */
    NamespacedKey getKey();
}
