/* Stand-in for Paper 1.21's org.bukkit.World (with RegionAccessor's spawn): the calls the plug-in makes. */
package org.bukkit;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** A world; the stand-in server implements it. */
public interface World {

    String getName();

    Environment getEnvironment();

    Location getSpawnLocation();

    WorldBorder getWorldBorder();

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    Block getHighestBlockAt(int x, int z, HeightMap heightMap);

    Chunk getChunkAt(int x, int z);

    /** Paper's asynchronous load; the plug-in finds it by reflection. */
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    boolean isChunkLoaded(int x, int z);

    boolean isChunkGenerated(int x, int z);

    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Item dropItemNaturally(Location location, ItemStack item);

    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    void playSound(Location location, String sound, float volume, float pitch);

    /** The kind of world. */
    enum Environment { NORMAL, NETHER }
}
