/*
 * Stand-in for Paper 1.21's org.bukkit.inventory.ItemStack: a material, an amount and an optional
 * meta. Metas go in and out as copies, so editing a meta changes nothing until setItemMeta.
 */
package org.bukkit.inventory;

import java.util.Objects;

import net.beltaza.lootdrop.standin.StandInItemMeta;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of items of one material.
 *
 * <p>Two stacks are similar when their material and meta match; an empty meta counts as no
 * meta, as with the real item factory.
 */
public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    /** Null until a meta is set; always a private copy. */
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta; a fresh empty one when none is set, and null for air. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        return type.isAir() ? null : new StandInItemMeta();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /**
     * Stores a copy of the meta; null clears it. Air takes no meta, and only metas made by this
     * server apply, so both answer false.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir() || !(itemMeta instanceof StandInItemMeta standIn)) {
            return false;
        }
        meta = standIn.clone();
        return true;
    }

    /** Same material and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == this) {
            return true;
        }
        return stack != null && type == stack.type && Objects.equals(plainMeta(), stack.plainMeta());
    }

    /** The meta with an empty one taken as none. */
    private StandInItemMeta plainMeta() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, plainMeta());
    }
}
