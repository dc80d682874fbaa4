/*
 * The stand-in server's flat worlds: "world" (grass on dirt on stone over bedrock, top at y 63)
 * and "world_nether" (netherrack up to y 63). Blocks are read and set, chunks load on demand and
 * unload on request unless a plug-in ticket or a player holds them, a loading chunk fires
 * EntitiesLoadEvent with what it kept, and an unloading chunk keeps only its persistent entities.
 * The border is the world's as well (centre 0 0, 2000 wide).
 */
package net.beltaza.lootdrop.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** One flat world; used on the main thread only. */
final class StandInWorld implements World, WorldBorder {

    /** Chunks this far from spawn (chunk 0 0) count as generated from the start, like a pre-generated spawn area. */
    static final int SPAWN_AREA = 20;

    /** A chunk by its coordinates. */
    private record ChunkAt(int getX, int getZ) implements Chunk {
    }

    /** A block, read through from the world each time. */
    private record BlockAt(StandInWorld world, int x, int getY, int z) implements Block {
        @Override
        public Material getType() {
            return world.type(x, getY, z);
        }

        @Override
        public boolean isLiquid() {
            return getType() == Material.WATER || getType() == Material.LAVA;
        }
    }

    final StandInServer server;
    private final String name;
    private final Environment environment;
    private final int min;
    private final int max;
    private final Map<Long, Material> blocks = new HashMap<>();
    private final Map<Long, Chunk> loaded = new HashMap<>();
    private final Set<Long> generated = new HashSet<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    /** The persistent entities of unloaded chunks. */
    private final Map<Long, List<StandInEntity>> kept = new HashMap<>();
    /** Entities in loaded chunks, oldest first. */
    final List<StandInEntity> entities = new ArrayList<>();

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        min = environment == Environment.NETHER ? 0 : -64;
        max = environment == Environment.NETHER ? 256 : 320;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    private static long chunkKey(int cx, int cz) {
        return (long) cx << 32 | (cz & 0xFFFFFFFFL);
    }

    Material type(int x, int y, int z) {
        if (y < min || y >= max) {
            return Material.VOID_AIR;
        }
        Material set = blocks.get(key(x, y, z));
        if (set != null) {
            return set;
        }
        if (y == min) {
            return Material.BEDROCK;
        }
        if (environment == Environment.NETHER) {
            return y < 64 ? Material.NETHERRACK : Material.AIR;
        }
        return y < 60 ? Material.STONE : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    void setType(int x, int y, int z, Material material) {
        getChunkAt(x >> 4, z >> 4);
        blocks.put(key(x, y, z), material);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return this;
    }

    @Override
    public Location getCenter() {
        return new Location(this, 0, 0, 0);
    }

    @Override
    public double getSize() {
        return 2000;
    }

    @Override
    public int getMinHeight() {
        return min;
    }

    @Override
    public int getMaxHeight() {
        return max;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        getChunkAt(x >> 4, z >> 4);
        return new BlockAt(this, x, y, z);
    }

    /** The top block the height map counts: anything but air, solid blocks only, or solid blocks and fluids. */
    @Override
    public Block getHighestBlockAt(int x, int z, HeightMap heightMap) {
        getChunkAt(x >> 4, z >> 4);
        for (int y = max - 1; y > min; y--) {
            Material type = type(x, y, z);
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            boolean counts = switch (heightMap) {
                case WORLD_SURFACE, WORLD_SURFACE_WG -> !type.isAir();
                case OCEAN_FLOOR, OCEAN_FLOOR_WG -> type.isSolid();
                case MOTION_BLOCKING_NO_LEAVES -> (type.isSolid() || fluid) && !type.name().endsWith("_LEAVES");
                default -> type.isSolid() || fluid;
            };
            if (counts) {
                return new BlockAt(this, x, y, z);
            }
        }
        return new BlockAt(this, x, min, z);
    }

    /** Loads the chunk if needed; a chunk that loads gets back what it kept and fires EntitiesLoadEvent. */
    @Override
    public Chunk getChunkAt(int x, int z) {
        long key = chunkKey(x, z);
        Chunk chunk = loaded.get(key);
        if (chunk == null) {
            chunk = new ChunkAt(x, z);
            loaded.put(key, chunk);
            generated.add(key);
            List<StandInEntity> back = kept.getOrDefault(key, List.of());
            kept.remove(key);
            back.forEach(entity -> entity.valid = true);
            entities.addAll(back);
            server.plugins().call(new EntitiesLoadEvent(chunk, new ArrayList<Entity>(back)));
        }
        return chunk;
    }

    /** Done at once on the main thread; without gen an ungenerated chunk gives null, as in Paper. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        return CompletableFuture.completedFuture(gen || isChunkGenerated(x, z) ? getChunkAt(x, z) : null);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.containsKey(chunkKey(x, z));
    }

    @Override
    public boolean isChunkGenerated(int x, int z) {
        return Math.abs(x) <= SPAWN_AREA && Math.abs(z) <= SPAWN_AREA || generated.contains(chunkKey(x, z));
    }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        getChunkAt(x, z);
        return tickets.computeIfAbsent(chunkKey(x, z), k -> new HashSet<>()).add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> holders = tickets.get(chunkKey(x, z));
        boolean removed = holders != null && holders.remove(plugin);
        if (holders != null && holders.isEmpty()) {
            tickets.remove(chunkKey(x, z));
        }
        return removed;
    }

    /** A disabled plug-in's tickets go, as Paper drops them. */
    void dropTickets(Plugin plugin) {
        tickets.values().forEach(holders -> holders.remove(plugin));
        tickets.values().removeIf(Set::isEmpty);
    }

    static int chunkOf(double coordinate) {
        return (int) Math.floor(coordinate) >> 4;
    }

    /** Unloads the chunk unless something holds it, and says what happened. */
    String unload(int x, int z) {
        long key = chunkKey(x, z);
        String chunk = "Chunk " + x + " " + z + " of " + name;
        if (!loaded.containsKey(key)) {
            return chunk + " is not loaded.";
        }
        if (tickets.containsKey(key)) {
            return chunk + " stays loaded: " + tickets.get(key).iterator().next().getName() + " holds a ticket on it.";
        }
        for (StandInPlayer player : server.players()) {
            if (player.world == this && chunkOf(player.location.getX()) == x && chunkOf(player.location.getZ()) == z) {
                return chunk + " stays loaded: " + player.getName() + " is in it.";
            }
        }
        List<StandInEntity> keep = new ArrayList<>();
        int gone = 0;
        for (StandInEntity entity : List.copyOf(entities)) {
            if (chunkOf(entity.location.getX()) == x && chunkOf(entity.location.getZ()) == z) {
                entities.remove(entity);
                entity.valid = false;
                if (entity.persistent) {
                    keep.add(entity);
                } else {
                    gone++;
                }
            }
        }
        kept.put(key, keep);
        loaded.remove(key);
        return chunk + " unloaded: " + keep.size() + " persistent entities kept, " + gone + " others gone.";
    }

    /** Loads the chunk on request and says what it holds. */
    String load(int x, int z) {
        if (isChunkLoaded(x, z)) {
            return "Chunk " + x + " " + z + " of " + name + " is loaded already.";
        }
        int back = kept.getOrDefault(chunkKey(x, z), List.of()).size();
        getChunkAt(x, z);
        return "Chunk " + x + " " + z + " of " + name + " loaded with " + back + " kept entities.";
    }

    /** Puts the entity in the world, loading its chunk first. */
    <T extends StandInEntity> T add(T entity) {
        getChunkAt(chunkOf(entity.location.getX()), chunkOf(entity.location.getZ()));
        entity.valid = true;
        entities.add(entity);
        return entity;
    }

    void remove(StandInEntity entity) {
        entities.remove(entity);
        entity.valid = false;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        StandInEntity entity = clazz == ItemDisplay.class ? new StandInEntity.ItemShown(this, location)
                : clazz == TextDisplay.class ? new StandInEntity.TextShown(this, location)
                : clazz == Interaction.class ? new StandInEntity.Box(this, location) : null;
        if (entity == null) {
            throw new IllegalArgumentException("The stand-in server cannot spawn " + clazz.getSimpleName());
        }
        // As in Paper, the function sees the entity before it is in the world.
        if (function != null) {
            function.accept(clazz.cast(entity));
        }
        return clazz.cast(add(entity));
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        StandInEntity.Dropped dropped = add(new StandInEntity.Dropped(this, location, item));
        server.print("Dropped " + item.getAmount() + "x " + item.getType() + " at "
                + StandInEntity.xyz(location.getX(), location.getY(), location.getZ()) + " in " + name + ".");
        return dropped;
    }

    /** Particles reach no one on a console. */
    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
    }

    /** Heard by the players of this world within 16 blocks, or 16 times the volume when louder. */
    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        double range = 16 * Math.max(1, volume);
        for (StandInPlayer player : server.players()) {
            if (player.world == this && player.location.distanceSquared(location) <= range * range) {
                player.playSound(location, sound, volume, pitch);
            }
        }
    }
}
