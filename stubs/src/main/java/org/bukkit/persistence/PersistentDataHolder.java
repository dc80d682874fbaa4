/*
 * Stand-in for Paper 1.21's org.bukkit.persistence.PersistentDataHolder: something that carries
 * plug-in data, like an entity or an item's meta.
 */
package org.bukkit.persistence;

/**
 * Holds a {@link PersistentDataContainer}.
 */
public interface PersistentDataHolder {

    /** The live container; changes to it change the holder. */
    PersistentDataContainer getPersistentDataContainer();
}
