/*
 * Stand-in for Paper 1.21's org.bukkit.enchantments.Enchantment: only UNBREAKING, which the
 * plug-in adds to make a menu icon glow.
 */
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * An enchantment type, keyed {@code minecraft:<name>}.
 */
public abstract class Enchantment implements Keyed {

    public static final Enchantment UNBREAKING = of("unbreaking", 3);

    /** The highest level an enchanting table gives; ItemMeta.addEnchant checks against it. */
    public abstract int getMaxLevel();

    private static Enchantment of(String name, int maxLevel) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        return new Enchantment() {
            @Override
            public int getMaxLevel() {
                return maxLevel;
            }

            @Override
            public NamespacedKey getKey() {
                return key;
            }
        };
    }
}
