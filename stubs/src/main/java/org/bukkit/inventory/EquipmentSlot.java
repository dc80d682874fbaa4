/* Stand-in for Paper 1.21's org.bukkit.inventory.EquipmentSlot: the two hands. */
package org.bukkit.inventory;

/** A slot a living entity holds or wears something in. */
public enum EquipmentSlot { HAND, OFF_HAND }
