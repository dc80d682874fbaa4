/*
 * ConfigFile as the plug-in reads its files: defaults filled in, named sections and drops left alone, broken files.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Missing keys come from the bundled default except inside menu items and drops.yml; a broken file reads as empty. */
class ConfigFileTest {

    @Test
    void fillsDefaultsOutsideTheOperatorsOwnSections(@TempDir Path dir) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("plugins/SKLootDrop"));
        Files.writeString(folder.resolve("settings.yml"), "prefix: '<P> '");
        Files.writeString(folder.resolve("menu-drops.yml"), "items: {x: {material: BARRIER, action: close}}");
        try (Stage stage = new Stage(dir)) {
            assertEquals("<P> No drop is running.\n<P> No drop is scheduled.\n<P> Drops: quick\n", stage.run("lootdrop list"));
            stage.run("join Alex", "as Alex lootdrop");
            String menu = stage.run("menu Alex");
            assertTrue(menu.contains("\"Loot Drops (0 running)\", 27 slots") && menu.contains("slot 23: 1x BARRIER"), menu);
            assertFalse(menu.contains("GRAY_STAINED_GLASS_PANE") || menu.contains("CLOCK"), menu);
            Files.writeString(folder.resolve("drops.yml"), "drops: [broken");
            String reload = stage.run("lootdrop reload");
            assertTrue(reload.contains("[WARN] [SKLootDrop] " + folder.resolve("drops.yml") + " could not be read, so it counts as empty: ")
                    && reload.contains("<P> Reloaded: 0 drop(s), 1 loot table(s)."), reload);
        }
    }
}
