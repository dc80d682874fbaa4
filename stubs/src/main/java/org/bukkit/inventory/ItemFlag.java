/*
 * Stand-in for Paper 1.21's org.bukkit.inventory.ItemFlag: the tooltip parts an item can hide.
 */
package org.bukkit.inventory;

/**
 * Hides a part of an item's tooltip.
 */
public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES,
    HIDE_ADDITIONAL_TOOLTIP
}
