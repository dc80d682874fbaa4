/*
 * Simulates adding item stacks to an inventory snapshot without touching the real inventory.
 * fits() fills a cloned slot array item by item, so earlier items in the list take room away from
 * later ones.
 */
package net.beltaza.lootdrop;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Whether a bundle of item stacks fits into an inventory as it is right
 * now - not into an empty one.
 */
final class Fit {

    private Fit() {
    }

    /**
     * Whether the stacks fit, working on copies of the slot contents.
     * Matching stacks are topped up first, then empty slots are used.
     */
    static boolean fits(ItemStack[] contents, List<ItemStack> items) {
        ItemStack[] left = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            ItemStack stack = contents[i];
            // Air stacks count as empty slots. The clones keep the caller's stacks unchanged.
            left[i] = stack == null || stack.getType().isAir() ? null : stack.clone();
        }
        for (ItemStack item : items) {
            int remaining = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int i = 0; i < left.length && remaining > 0; i++) {
                ItemStack slot = left[i];
                if (slot == null || !slot.isSimilar(item)) {
                    continue;
                }
                // Example: a slot holding 60 of an item that stacks to 64 has room 4. Adding 10
                // puts 4 there, and the other 6 go to an empty slot.
                int room = Math.min(max, slot.getMaxStackSize()) - slot.getAmount();
                int added = Math.min(Math.max(0, room), remaining);
                slot.setAmount(slot.getAmount() + added);
                remaining -= added;
            }
            for (int i = 0; i < left.length && remaining > 0; i++) {
                if (left[i] == null) {
                    ItemStack placed = item.clone();
                    int added = Math.min(max, remaining);
                    placed.setAmount(added);
                    left[i] = placed;
                    remaining -= added;
                }
            }
            // If any one item cannot be placed in full, the whole bundle does not fit.
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    /** How many slots a bundle of items needs on its own (not merged with anything). */
    static int slotsNeeded(List<ItemStack> items) {
        int slots = 0;
        for (ItemStack item : items) {
            int max = Math.max(1, item.getMaxStackSize());
            // Rounds up: 130 items stacking to 64 need (130 + 63) / 64 = 3 slots.
            slots += (item.getAmount() + max - 1) / max;
        }
        return slots;
    }
}
