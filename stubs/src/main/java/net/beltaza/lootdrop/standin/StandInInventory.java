/*
 * The stand-in server's inventories: a chest menu made by createInventory, a player's own
 * inventory (36 storage slots) and the 5 crafting slots a player "has open" when nothing else is,
 * plus the view that pairs the open one with the player's own.
 */
package net.beltaza.lootdrop.standin;

import java.util.HashMap;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots with a holder and a title; air counts as empty. */
final class StandInInventory implements PlayerInventory {

    /** What a player has open: the top inventory over their own. */
    record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer) implements InventoryView {
    }

    private final ItemStack[] slots;
    private final InventoryHolder holder;
    final String title;

    StandInInventory(int size, InventoryHolder holder, String title) {
        slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    /** Tops up similar stacks first, then fills empty slots, as Bukkit does. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int remaining = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                    ItemStack there = slots[slot];
                    if (pass == 0 && there != null && there.isSimilar(item)) {
                        int put = Math.min(remaining, Math.max(0, max - there.getAmount()));
                        there.setAmount(there.getAmount() + put);
                        remaining -= put;
                    } else if (pass == 1 && there == null) {
                        ItemStack placed = item.clone();
                        placed.setAmount(Math.min(max, remaining));
                        slots[slot] = placed;
                        remaining -= placed.getAmount();
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return slots.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
