/*
 * Tests the inventory-space check that claim.inventory-full: refuse rests on.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Fit.fits and Fit.slotsNeeded. */
class FitTest {

    @Test
    void topsUpStacksThenUsesEmptySlots() {
        // The four slots hold 60 diamonds, two full stone stacks and an AIR stack that counts as
        // empty.
        ItemStack[] contents = new ItemStack[4];
        Arrays.fill(contents, new ItemStack(Material.STONE, 64));
        contents[0] = new ItemStack(Material.DIAMOND, 60);
        contents[3] = new ItemStack(Material.AIR);

        // 4 of the 10 diamonds top up the 60 to 64, and the other 6 take the air slot.
        assertTrue(Fit.fits(contents, List.of(new ItemStack(Material.DIAMOND, 10))));
        // The bread needs one more empty slot and none is left.
        assertFalse(Fit.fits(contents, List.of(new ItemStack(Material.DIAMOND, 10), new ItemStack(Material.BREAD))));
        // fits must not change the contents it was given.
        assertEquals(60, contents[0].getAmount());
    }

    @Test
    void countsSlotsByStackSize() {
        // 130 diamonds at 64 per stack take 3 slots (64, 64, 2), and the sword 1 more.
        assertEquals(4, Fit.slotsNeeded(List.of(new ItemStack(Material.DIAMOND, 130),
                new ItemStack(Material.DIAMOND_SWORD))));
    }
}
