/*
 * Job 14: usage for the console and unknown subcommands, and no-permission for players.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin part of the usage only for senders with start, stop or reload. */
class UsageTest {

    @Test
    void showsUsageAndRefusesWithoutPermission(@TempDir Path dir) throws Exception {
        try (Stage stage = new Stage(dir)) {
            stage.run("join Alex op", "join Bo");
            // The console's usage includes the admin lines.
            String console = stage.run("lootdrop");
            assertTrue(console.contains("Console: /lootdrop list") && console.contains("/lootdrop start <drop>"), console);
            // An unknown subcommand from a player without rights gives the player usage without
            // its admin part. An op gets both parts.
            String bo = stage.run("as Bo lootdrop nonsense");
            assertTrue(bo.contains("Bo chat: [LootDrop] /lootdrop opens the drops menu"), bo);
            assertFalse(bo.contains("/lootdrop start"), bo);
            String alex = stage.run("as Alex lootdrop nonsense");
            assertTrue(alex.contains("opens the drops menu") && alex.contains("Alex chat: [LootDrop] /lootdrop start <drop>"), alex);
            // Each admin subcommand is refused with exactly two lines, the echo and the refusal,
            // so nothing of the action itself may print.
            for (String sub : new String[] {"start quick", "stop all", "reload"}) {
                assertEquals("Bo issued server command: /lootdrop " + sub + "\nBo chat: [LootDrop] You may not do that.\n",
                        stage.run("as Bo lootdrop " + sub));
            }
        }
    }
}
