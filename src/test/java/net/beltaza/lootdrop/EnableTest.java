/*
 * Job 1: the server enables the plug-in with nothing in its folder.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable writes the default files, hooks Vault and PlaceholderAPI and logs the real counts. */
class EnableTest {

    @Test
    void enablesFromTheBundledDefaults(@TempDir Path dir) throws Exception {
        try (Stage stage = new Stage(dir, null, null)) {
            String log = String.join("\n", stage.server.output());
            for (String name : new String[] {"settings.yml", "drops.yml", "loot.yml", "menu-drops.yml", "menu-loot.yml"}) {
                assertTrue(Files.isRegularFile(dir.resolve("plugins/SKLootDrop/" + name)), name);
            }
            assertTrue(log.contains("Vault economy hooked"), log);
            assertTrue(log.contains("PlaceholderAPI hooked"), log);
            assertTrue(log.contains("SKLootDrop ready - 2 drop(s), 2 loot table(s), 1 on a timer."), log);
            assertFalse(log.contains("[WARN]"), log);
            assertTrue(stage.run("lootdrop list").contains("Next drop: Supply Drop in "));
        }
    }
}
