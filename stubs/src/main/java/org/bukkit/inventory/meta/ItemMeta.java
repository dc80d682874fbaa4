/*
 * Stand-in for Paper 1.21's org.bukkit.inventory.meta.ItemMeta: an item's name, lore, enchantments,
 * hidden tooltip parts and plug-in data. The stand-in server implements it as
 * net.beltaza.lootdrop.standin.StandInItemMeta.
 */
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * The extra data of an item stack. An ItemStack hands out copies, so changes only take effect
 * through {@code ItemStack.setItemMeta}.
 */
public interface ItemMeta extends Cloneable, PersistentDataHolder {

    boolean hasDisplayName();

    /** The display name; check {@link #hasDisplayName()} first. */
    String getDisplayName();

    /** Sets the display name; null removes it. */
    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore lines, or null when there is none. */
    List<String> getLore();

    /** Sets the lore lines; null removes them. */
    void setLore(List<String> lore);

    boolean hasEnchants();

    /**
     * Adds an enchantment. Unless {@code ignoreLevelRestriction}, the level must lie within the
     * enchantment's range.
     *
     * @return true when the meta changed
     */
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... itemFlags);
}
