/*
 * Jobs 2 and 3: a player opens the drops menu, clicks a type into its loot menu, pages through it,
 * goes back and closes.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The drops menu and the loot menu as a player sees and clicks them. */
class MenuTest {

    /** The quick drop, but falling for half a minute so it stays running, and a second type. */
    static final String SLOW = Stage.QUICK.replace("seconds: 1}", "seconds: 30}")
            + "\n  other: {name: Other, icon: ENDER_CHEST, loot: quick}";

    @Test
    void dropsMenuShowsEachTypeAndOpensItsLoot(@TempDir Path dir) throws Exception {
        // SLOW keeps the quick drop falling for 30 s, so it is still running when the menu is
        // read.
        try (Stage stage = new Stage(dir, SLOW, Stage.LOOT)) {
            String menu = stage.run("join Bob", "as Bob lootdrop", "menu Bob");
            assertTrue(menu.contains("Bob menu: Loot Drops (0 running)"), menu);
            // Lore lines are joined by " | " in the dump. Next reads never because the type has no
            // timer.
            assertTrue(menu.contains("slot 10: 1x CHEST \"Quick\" | World: world (quick) | Next: never"
                    + " | Falls 30s, sealed 1s, stays 11s | Running: 0 | - | Click to see the loot of Quick\n"), menu);
            // Slots the layout does not use get a blank glass pane.
            assertTrue(menu.contains("slot 0: 1x GRAY_STAINED_GLASS_PANE \" \""), menu);
            assertTrue(menu.contains("slot 11: 1x ENDER_CHEST \"Other\" | World: world (other)"), menu);
            assertTrue(menu.contains("slot 21: 1x CLOCK \"Next drop\" | never | 2 drop type(s)"), menu);
            assertTrue(menu.contains("slot 23: 1x BARRIER \"Close\""), menu);
            // There are only two types, so the slots after them stay empty.
            assertFalse(menu.contains("slot 12:"), menu);

            stage.run("lootdrop start quick");
            stage.await("Started Quick (#1)", 5);
            menu = stage.run("as Bob lootdrop", "menu Bob");
            assertTrue(menu.contains("Bob menu: Loot Drops (1 running)"), menu);
            // A running drop adds a glint to its icon and lists each drop with its id, state and
            // place.
            assertTrue(menu.contains("slot 10: 1x CHEST \"Quick\" (glint) | World: world (quick) | Next: never"
                    + " | Falls 30s, sealed 1s, stays 11s | Running: 1 | #1 falling at 5 64 5 | Click"), menu);
            assertTrue(menu.contains("slot 11: 1x ENDER_CHEST \"Other\" | World"), menu);

            // Clicking a filler pane must not let the player take it.
            assertFalse(stage.run("click Bob 0").contains("picked up"));
            int mark = stage.server.output().size();
            // mark lets after() wait only for the loot menu this click opens.
            stage.run("click Bob 10");
            stage.after(mark, "Bob menu: Quick loot", 5);
            // The drops menu is reopened so slot 23 can close it.
            stage.run("as Bob lootdrop");
            mark = stage.server.output().size();
            stage.run("click Bob 23");
            stage.after(mark, "Bob menu: closed", 5);
        }
    }

    @Test
    void lootMenuPagesGoesBackAndCloses(@TempDir Path dir) throws Exception {
        // cmd gets the default weight 1, and 11 stone entries pad the table past one page.
        StringBuilder loot = new StringBuilder("""
                tables:
                  quick:
                    entries:
                      gems: {always: true, items: [{material: DIAMOND, amount: 1-3}]}
                      cash: {weight: 2, money: 50-200}
                      cmd: {name: '&dBread', commands: ['give %player% bread 2'], description: ['&7Two loaves']}
                """);
        for (int i = 0; i < 11; i++) {
            loot.append("      s").append(i).append(": {items: [{material: STONE}]}\n");
        }
        // The table holds 15 entries: gems, cash, cmd, s0 to s10 and last. gems is always, so the
        // rest share a total weight of 15.
        loot.append("      last: {name: Last, items: [{material: EMERALD, amount: 2}]}\n");
        try (Stage stage = new Stage(dir, Stage.QUICK, loot.toString())) {
            int mark = stage.server.output().size();
            stage.run("join Bob", "as Bob lootdrop", "click Bob 10");
            stage.after(mark, "Bob menu: Quick loot", 5);
            String page = stage.run("menu Bob");
            // An always entry shows "In every drop" instead of a chance.
            assertTrue(page.contains("slot 10: 1x DIAMOND \"Diamond\" | 1-3x Diamond | In every drop\n"), page);
            // cash's weight 2 of 15 gives 13.3%.
            assertTrue(page.contains("slot 11: 1x GOLD_INGOT \"$50.00 - 200.00\" | $50.00 - 200.00 | Chance: 13.3% (weight 2)\n"), page);
            // cmd gives no items, so it shows as PAPER with its colour code removed from the name.
            assertTrue(page.contains("slot 12: 1x PAPER \"Bread\" | Two loaves | Chance: 6.7% (weight 1)\n"), page);
            // Page 1 ends with the last stone at slot 25, leaving only last for page 2.
            assertTrue(page.contains("slot 25: 1x STONE \"Stone\" | 1x Stone | Chance: 6.7% (weight 1)\n"), page);
            assertTrue(page.contains("slot 27: 1x GRAY_STAINED_GLASS_PANE"), page);
            assertTrue(page.contains("slot 31: 1x BOOK \"Quick\" | Page 1/2 | Rolls: 1 of 15 entries | Each entry at most once per drop"), page);
            assertTrue(page.contains("slot 35: 1x ARROW \"Next page\""), page);

            page = stage.run("click Bob 35", "menu Bob");
            assertTrue(page.contains("slot 10: 1x EMERALD \"Last\" | 2x Emerald | Chance: 6.7% (weight 1)\n"), page);
            assertFalse(page.contains("slot 11:"), page);
            assertTrue(page.contains("slot 27: 1x ARROW \"Previous page\""), page);
            assertTrue(page.contains("slot 31: 1x BOOK \"Quick\" | Page 2/2"), page);
            assertTrue(page.contains("slot 35: 1x GRAY_STAINED_GLASS_PANE"), page);
            // Next page on the last page stays on page 2, and previous then goes back to page 1.
            assertTrue(stage.run("click Bob 35", "menu Bob").contains("slot 10: 1x EMERALD"));
            assertTrue(stage.run("click Bob 27", "menu Bob").contains("slot 10: 1x DIAMOND"));

            mark = stage.server.output().size();
            // Slot 29 goes back to the drops menu.
            stage.run("click Bob 29");
            stage.after(mark, "Bob menu: Loot Drops (0 running)", 5);
            mark = stage.server.output().size();
            stage.run("click Bob 10");
            stage.after(mark, "Bob menu: Quick loot", 5);
            // Slot 33 closes the loot menu. The mark from slot 10's click still comes before the
            // close line.
            stage.run("click Bob 33");
            stage.after(mark, "Bob menu: closed", 5);
        }
    }
}
