/*
 * Stand-in for Paper 1.21's org.bukkit.persistence.PersistentDataContainer: plug-in data stored
 * under namespaced keys, typed by a PersistentDataType.
 */
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/**
 * Key-value storage for plug-in data on a {@link PersistentDataHolder}.
 */
public interface PersistentDataContainer {

    /** Stores the value, replacing any value under the key. */
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True when a value of the given type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /**
     * The value under the key, or null when none; a value of another type is refused with an
     * IllegalArgumentException.
     */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
