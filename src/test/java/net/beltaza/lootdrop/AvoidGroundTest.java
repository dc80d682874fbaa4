/*
 * The landing.avoid-ground patterns of settings.yml, as started and after a reload.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LootDropPlugin.avoidGround: exact names, *X*, *X, X*, a lone * and **. */
class AvoidGroundTest {

    /**
     * With a pattern text, avoided replaces settings.yml with a one-line inline map holding only
     * that avoid-ground list and reloads. With null it keeps whatever patterns are loaded now.
     * Either way it returns the non-air materials the plug-in avoids, in Material.values() order.
     */
    private static List<Material> avoided(Stage stage, String patterns) throws Exception {
        if (patterns != null) {
            Files.writeString(stage.plugin.getDataFolder().toPath().resolve("settings.yml"), "landing: {avoid-ground: " + patterns + "}");
            stage.run("lootdrop reload");
        }
        // Air materials are filtered out before asking the plug-in, so they never appear in any
        // expected list.
        return List.of(Material.values()).stream().filter(m -> !m.isAir() && stage.plugin.avoidGround(m)).toList();
    }

    @Test
    void matchesThePatterns(@TempDir Path dir) throws Exception {
        try (Stage stage = new Stage(dir)) {
            assertEquals(List.of(Material.WATER, Material.LAVA, Material.OAK_LEAVES), avoided(stage, null));
            // Spaces around ' grass_block ' and its lower case still match the exact name. '*_log'
            // matches by suffix, 'RED*' by prefix and '*STAINED*' anywhere in the name.
            assertEquals(List.of(Material.GRASS_BLOCK, Material.OAK_LOG, Material.RED_WOOL,
                            Material.GRAY_STAINED_GLASS_PANE, Material.BLACK_STAINED_GLASS_PANE),
                    avoided(stage, "[' grass_block ', '*_log', 'RED*', '*STAINED*']"));
            // A lone '*' avoids every material the filter lets through, which is all of them less
            // the three air ones.
            assertEquals(Material.values().length - 3, avoided(stage, "['*']").size());
            // '**' avoids nothing at all.
            assertEquals(List.of(), avoided(stage, "['**']"));
        }
    }
}
