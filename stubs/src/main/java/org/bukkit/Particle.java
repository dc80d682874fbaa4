/*
 * Stand-in for Paper 1.21's org.bukkit.Particle: the particles the plug-in's default files name,
 * and ITEM, which needs an item; each with the data type it needs (Void when it needs none).
 */
package org.bukkit;

import java.util.Locale;

import org.bukkit.inventory.ItemStack;

/**
 * A particle type, keyed {@code minecraft:<lower-case name>}.
 */
public enum Particle implements Keyed {
    CLOUD,
    POOF,
    HAPPY_VILLAGER,
    EXPLOSION,
    ITEM(ItemStack.class);

    private final Class<?> dataType;
    private final NamespacedKey key;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** The class of the data object spawning needs; Void.class when none. */
    public Class<?> getDataType() {
        return dataType;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
