/*
 * Job 15: stopping the server disables the plug-in.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Disable closes the plug-in's menus, removes every drop entity and saves the claim counts. */
class DisableTest {

    @Test
    void cleansUpOnStop(@TempDir Path dir) throws Exception {
        try (Stage stage = new Stage(dir)) {
            stage.run("join Alex", "join Bo", "lootdrop start quick");
            // Alex claims the first drop, so there is a claim count of 1 to save.
            stage.claim("Alex");
            // A second drop and Bo's open menu give disable an entity and a menu to clean up.
            stage.run("lootdrop start quick", "as Bo lootdrop");
            stage.await("Started Quick (#2)", 5);
            // Drop entities carry the [sklootdrop] tag in the entity listing.
            assertTrue(stage.run("entities").contains("[sklootdrop]"));
            // The Stage stays usable after close, so its output and entities can still be read.
            stage.close();
            assertTrue(String.join("\n", stage.server.output()).contains("Bo menu: closed"));
            assertEquals("No entities.\n", stage.run("entities"));
            // The count is saved as the quoted string '1'.
            assertTrue(Files.readString(dir.resolve("plugins/SKLootDrop/claims.yml")).contains("claimed: '1'"));
        }
    }
}
