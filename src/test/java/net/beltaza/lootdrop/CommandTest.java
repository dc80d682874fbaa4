/*
 * Jobs 4, 7 and 8: /lootdrop list, stop and reload from the console and as players.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Listing, stopping and reloading drops. */
class CommandTest {

    @Test
    void listShowsRunningDropsTheNextAndTheIds(@TempDir Path dir) throws Exception {
        // Null drops and loot texts leave the plug-in's own default files, which hold the supply
        // and treasure types.
        try (Stage stage = new Stage(dir, null, null)) {
            stage.run("join Bob", "lootdrop start treasure");
            stage.await("Started Treasure Chest (#1)", 5);
            String list = stage.run("lootdrop list");
            assertTrue(list.contains("[LootDrop] 1 drop(s) running:"), list);
            // Treasure falls at one of three points chosen at random, so the regex accepts each of
            // them.
            assertTrue(list.matches("(?s).*\\[LootDrop] #1 Treasure Chest - falling at (10 64 10|-12 64 4|3 64 -15) \\(world\\)\n.*"), list);
            // The timer may have run up to a minute by the time list is read, so 30m 0s or any 29m
            // value passes.
            assertTrue(list.matches("(?s).*\\[LootDrop] Next drop: Supply Drop in (30m 0s|29m \\d+s)\n.*"), list);
            assertTrue(list.contains("[LootDrop] Drops: supply, treasure"), list);
            // As a player the list goes to chat and leaves out the Drops: line of type ids.
            String bob = stage.run("as Bob lootdrop list");
            assertTrue(bob.contains("Bob chat: [LootDrop] #1 Treasure Chest - falling at "), bob);
            assertFalse(bob.contains("Drops:"), bob);
        }
    }

    @Test
    void stopEndsOneOrAllDrops(@TempDir Path dir) throws Exception {
        try (Stage stage = new Stage(dir)) {
            // Three quick drops at separate spots take ids 1, 2 and 3.
            stage.run("lootdrop start quick", "lootdrop start quick 40 40", "lootdrop start quick 80 80");
            for (int id = 1; id <= 3; id++) {
                stage.await("Started Quick (#" + id + ")", 5);
            }
            // An id is accepted bare or with #. An id already stopped reports no such drop, and a
            // non-number prints the usage.
            assertTrue(stage.run("lootdrop stop 1").contains("[LootDrop] Stopped 1 drop(s)."));
            assertTrue(stage.run("lootdrop stop #2").contains("[LootDrop] Stopped 1 drop(s)."));
            assertTrue(stage.run("lootdrop stop 2").contains("[LootDrop] No running drop #2."));
            assertTrue(stage.run("lootdrop stop two").contains("[LootDrop] Use: /lootdrop stop [id|#id|all]"));
            // Only #3 is left running.
            assertTrue(stage.run("lootdrop list").contains("[LootDrop] 1 drop(s) running:"));
            assertTrue(stage.run("lootdrop stop all").contains("[LootDrop] Stopped 1 drop(s)."));
            // A bare stop with nothing running reports that nothing was stopped.
            assertTrue(stage.run("lootdrop stop").contains("[LootDrop] No drop was running."));
            stage.poll("entities", "No entities.");
        }
    }

    @Test
    void reloadReadsTheEditedFilesAndClosesMenus(@TempDir Path dir) throws Exception {
        try (Stage stage = new Stage(dir)) {
            // Bob opens the drops menu before the reload so there is a menu for reload to close.
            stage.run("join Bob", "as Bob lootdrop", "lootdrop start quick");
            stage.await("Started Quick (#1)", 5);
            Path folder = dir.resolve("plugins/SKLootDrop");
            // The files are rewritten while the server runs. The new slow type, on a 5 minute
            // timer, must show up only after reload.
            Files.writeString(folder.resolve("drops.yml"), Stage.QUICK + "\n  slow: {name: Slow, schedule: {every-minutes: 5}}\n");
            Files.writeString(folder.resolve("loot.yml"), Stage.LOOT + "\n  slow: {entries: {cash: {money: 5}}}\n");
            edit(folder.resolve("settings.yml"), "&aReloaded:", "&aRead again:");
            edit(folder.resolve("menu-drops.yml"), "&8Loot Drops", "&8Crates");
            // mark is taken before the reload so after() only looks at lines the reload caused.
            int mark = stage.server.output().size();
            String out = stage.run("lootdrop reload");
            stage.after(mark, "Bob menu: closed", 5);
            // The reload message uses the edited settings text, and the counts include slow's new
            // type and table.
            assertTrue(out.contains("[LootDrop] Read again: 2 drop(s), 2 loot table(s)."), out);
            String list = stage.run("lootdrop list");
            assertTrue(list.matches("(?s).*Next drop: Slow in (5m 0s|4m \\d+s)\n.*"), list);
            assertTrue(list.contains("Drops: quick, slow"), list);
            assertTrue(stage.run("as Bob lootdrop").contains("Bob menu: Crates (1 running)"));
            // The quick drop started before the reload keeps running and still lands.
            stage.await("Quick landed at 5 64 5", 5);
        }
    }

    /**
     * edit fails the test if the default file lacks the text. A changed default then shows up here
     * rather than as a silently unedited file.
     */
    private static void edit(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        assertTrue(text.contains(from), file + " lacks " + from);
        Files.writeString(file, text.replace(from, to));
    }
}
