/*
 * MenuConfig: the action of a slot and the filler shown where paging leads nowhere.
 */
package net.beltaza.lootdrop.lib.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.lootdrop.standin.StandInServer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** actionAt by slot, and paging on the first, last, only and a middle page. */
class MenuConfigTest {

    @Test
    void findsActionsAndHidesDeadPageButtons(@TempDir Path dir) throws Exception {
        // The one-row layout '<-b-x-o->' maps slots 0 to 8 onto '<', '-', 'b', '-', 'x', '-', 'o',
        // '-', '>'. '-' is both a filler symbol and a STONE item.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(String.join("\n",
                "menu: {layout: ['<-b-x-o->'], filler-symbol: '-'}",
                "items:",
                "  '-': {material: STONE}",
                "  '<': {material: ARROW, action: previous}",
                "  '>': {material: ARROW, action: next}",
                "  b: {material: COMPASS, action: back}",
                "  x: {material: BARRIER, action: close}"));
        MenuConfig config = MenuConfig.load(yaml, "menu.layout", Logger.getLogger("test"));
        List<String> actions = new ArrayList<>();
        // Slots -1 and 9 lie outside the row and must give null, like the filler slots and 'o',
        // which has no item defined.
        for (int slot = -1; slot <= 9; slot++) {
            actions.add(config.actionAt(slot));
        }
        // Read against the layout, slot 0 is previous, 2 is back, 4 is close and 8 is next.
        assertEquals(Arrays.asList(null, "previous", null, "back", null, "close", null, null, null, "next", null), actions);
        StandInServer server = new StandInServer(dir.toFile());
        try {
            List<String> shown = new ArrayList<>();
            // Each pair is a page index and a page count: the first of three, the last of three,
            // the only page, and the middle of three.
            for (int[] at : new int[][] {{0, 3}, {2, 3}, {0, 1}, {1, 3}}) {
                Inventory inventory = Bukkit.createInventory(null, 9, "t");
                config.render(inventory, Map.of(), 'o');
                // Paging runs after render and decides slots 0 and 8. An arrow stays only where a
                // page exists that way, and otherwise the STONE filler shows.
                config.paging(inventory, at[0], at[1]);
                shown.add(inventory.getItem(0).getType() + " " + inventory.getItem(8).getType());
            }
            // The first page hides previous, the last hides next, an only page hides both, and a
            // middle page keeps both.
            assertEquals(List.of("STONE ARROW", "ARROW STONE", "STONE STONE", "ARROW ARROW"), shown);
        } finally {
            server.stop();
        }
    }
}
