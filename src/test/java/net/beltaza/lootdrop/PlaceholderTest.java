/*
 * Job 11: the %sklootdrop_...% placeholders through PlaceholderAPI, and in the drops menu's texts.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Live values before, during and after a drop, and PlaceholderAPI in menu texts. */
class PlaceholderTest {

    /**
     * papi asks PlaceholderAPI to fill the text for Alex and returns the reply line that starts
     * with "papi: ".
     */
    private static String papi(Stage stage, String text) {
        return stage.reply("papi Alex " + text, "papi: ");
    }

    @Test
    void givesTheLiveValues(@TempDir Path dir) throws Exception {
        // The menu is cut to one row whose clock shows the active count and whose drop lore names
        // the next drop.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/SKLootDrop")).resolve("menu-drops.yml"), String.join("\n",
                "menu: {layout: ['i###o####']}",
                "items: {i: {material: CLOCK, name: 'Active %sklootdrop_active%'}}",
                "drop: {lore: ['Next %sklootdrop_next_name%']}"));
        try (Stage stage = new Stage(dir, Stage.QUICK + "\n  later: {name: Later, schedule: {every-minutes: 10}}", Stage.LOOT)) {
            stage.run("join Alex");
            // With nothing running, the placeholders read 0, none or empty. next_name is Later,
            // the only timed type, and quick has no timer so it reads never.
            assertEquals("papi: 0|none||none|Later|never|", papi(stage, "%sklootdrop_active%|%sklootdrop_state%|%sklootdrop_x%"
                    + "|%sklootdrop_location%|%sklootdrop_next_name%|%sklootdrop_next_quick%|%sklootdrop_last_winner%"));
            String next = papi(stage, "%sklootdrop_next%|%sklootdrop_next_later%|%sklootdrop_next_seconds%");
            // Later runs every 10 minutes, so the time left is 10m 0s or a 9m value, that is 590
            // to 600 seconds.
            assertTrue(next.matches("papi: (9m \\d+s|10m 0s)\\|(9m \\d+s|10m 0s)\\|(59\\d|600)"), next);
            stage.run("lootdrop start quick");
            stage.await("Started Quick (#1)", 5);
            // During the fall, location and the single coordinates give the same 5 64 5, and the
            // state is falling.
            assertEquals("papi: 1|5 64 5|5 64 5|world|falling", papi(stage, "%sklootdrop_active%|%sklootdrop_location%"
                    + "|%sklootdrop_x% %sklootdrop_y% %sklootdrop_z%|%sklootdrop_world%|%sklootdrop_state%"));
            stage.run("as Alex lootdrop");
            String menu = stage.run("menu Alex");
            assertTrue(menu.contains("| Next Later"), menu);
            stage.claim("Alex");
            // After the claim Alex is the last winner, nothing is active and Alex's count is 1.
            assertEquals("papi: Alex|0|1", papi(stage, "%sklootdrop_last_winner%|%sklootdrop_active%|%sklootdrop_claimed%"));
            // The menu text was taken while the drop was still running, so the clock shows Active
            // 1.
            assertTrue(menu.contains("CLOCK \"Active 1\""), menu);
        }
    }
}
