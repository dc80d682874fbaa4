/*
 * Tests how loot.yml tables are read and rolled.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** LootTable.readAll, chance and roll. */
class LootTableTest {

    /**
     * In Box, never has weight 0, hollow gives only a description, and broken names no real
     * material. loose is the only table that allows repeats.
     */
    private static final String TABLES = String.join("\n",
            "tables:",
            "  Box:",
            "    rolls: 5",
            "    entries:",
            "      gold: {weight: 3, money: 10}",
            "      iron: {weight: 1, items: [{material: iron_ingot, amount: '150'}]}",
            "      bonus: {always: true, commands: ['/say hi'], description: ['&7A greeting']}",
            "      never: {weight: 0, money: 5}",
            "      hollow: {weight: 2, description: [nothing]}",
            "      broken: {items: [{material: not_a_thing}]}",
            "  loose:",
            "    rolls: 3",
            "    unique: false",
            "    entries:",
            "      gold: {weight: 3, money: 0.29}",
            "      iron: {weight: 1, money: 1}");

    /**
     * The YAML is parsed anew on each call, so each test gets its own tables.
     */
    static Map<String, LootTable> tables() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(TABLES);
        return LootTable.readAll(yaml, Logger.getLogger("test"));
    }

    @Test
    void readsEntriesAndSkipsThoseThatGiveNothing() throws Exception {
        LootTable box = tables().get("box");
        // never, hollow and broken are skipped. The always entry comes before the drawn ones.
        assertEquals(List.of("bonus", "gold", "iron"), box.entries().stream().map(e -> e.id).toList());
        // gold's weight 3 of the total 4 gives 0.75, and an always entry has chance 1.
        assertEquals(0.75, box.chance(box.drawn.get(0)));
        assertEquals(1.0, box.chance(box.always.get(0)));
        assertEquals(4.0, box.totalWeight);
    }

    @Test
    void uniqueRollsTakeEachDrawnEntryOnce() throws Exception {
        // Box has 5 rolls but only two drawn entries, and each is taken once. The 150 iron splits
        // into stacks of 64, 64 and 22, and the command loses its leading slash.
        LootTable.Loot loot = tables().get("box").roll(RangeTest.fixed(0.0));
        assertEquals(10.0, loot.money());
        assertEquals(List.of(64, 64, 22), loot.items().stream().map(ItemStack::getAmount).toList());
        assertEquals(List.of("say hi"), loot.commands());
        assertEquals(List.of("&7A greeting"), loot.lines());
    }

    @Test
    void weightsPickAndRepeatsAddUp() throws Exception {
        LootTable loose = tables().get("loose");
        // With repeats, all three rolls at 0.0 pick gold: 3 × 0.29 = 0.87.
        assertEquals(0.87, loose.roll(RangeTest.fixed(0.0)).money());
        // A draw of 0.8 falls past gold's 3 in 4 share, so iron pays 1 on each of the three rolls.
        assertEquals(3.0, loose.roll(RangeTest.fixed(0.8)).money());
    }
}
