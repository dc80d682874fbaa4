/*
 * Job 13: the leftover sweep when a chunk's entities load.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tagged leftovers go and are counted in the log; a running drop's own entities and others stay. */
class SweepTest {

    @Test
    void removesLeftoversWhenTheirChunkLoads(@TempDir Path dir) throws Exception {
        try (Stage stage = new Stage(dir)) {
            stage.run("lootdrop start quick");
            stage.await("Started Quick (#1)", 5);
            // This is the session id of the single running drop.
            String session = stage.plugin.drops().running().iterator().next().session;
            // This item display has the drop tag and the running drop's session under the
            // plug-in's key, so it belongs to a live drop and must survive the sweep.
            stage.onMain(() -> {
                World world = Bukkit.getWorld("world");
                return world.spawn(new Location(world, 100, 70, 100), ItemDisplay.class, own -> {
                    own.addScoreboardTag("sklootdrop");
                    own.getPersistentDataContainer().set(stage.plugin.drops().key(), PersistentDataType.STRING, session);
                });
            });
            // The entity at 101 has only the tag, which makes it a leftover, while the one at 102
            // has an unrelated tag. Blocks 100 to 102 lie in chunk 6, since 100 / 16 = 6.25, so
            // unloading and reloading chunk 6/6 runs the sweep there.
            stage.run("summon 101 70 100 sklootdrop", "summon 102 70 100 other", "unload 6 6");
            String load = stage.run("load 6 6");
            // Only one entity is counted as removed, though two carry the drop tag.
            assertTrue(load.contains("Removed 1 leftover drop entity in chunk 6/6."), load);
            String left = stage.run("entities");
            assertTrue(left.contains("100.00 70.00 100.00") && left.contains("102.00 70.00 100.00")
                    && !left.contains("101.00 70.00 100.00"), left);
        }
    }
}
