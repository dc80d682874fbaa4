/*
 * Finds a location where a drop may land and reports it to the found consumer, or reports a
 * message key to the Failure callback. find resolves the world, turns away unknown worlds and the
 * Nether, and then picks one of three paths. A fixed target checks a single column, POINTS mode
 * tries the configured points in shuffled order, and otherwise Ring samples random columns in an
 * annulus clipped to the world border. Each candidate's chunk is loaded through Chunks.lade, and
 * the next candidate is only tried from inside that callback, so one search waits on at most one
 * chunk load at a time. Every step first checks the shared Search flag, so a cancelled search ends
 * without calling either callback.
 */
package net.beltaza.lootdrop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

/** Picks where a drop may fall. */
final class Spots {

    private Spots() {
    }

    /**
     * A null world means the drop type's world is used, and a null y means the height is taken
     * from the surface; only x and z decide fixed().
     */
    record Target(String world, Integer x, Integer y, Integer z) {
        /**
         * Every component is null, so fixed() is false and the drop type alone decides the world
         * and the search mode.
         */
        static final Target NONE = new Target(null, null, null, null);

        boolean fixed() {
            return x != null && z != null;
        }
    }

    /**
     * A search in progress. Lets the caller stop it before it completes.
     */
    static final class Search {
        /**
         * Volatile, so a cancel written on one thread is seen by the checks that run between chunk
         * loads.
         */
        volatile boolean cancelled;
    }

    /** Called when no spot can be found, with a message key (e.g. "no-sky") and its detail. */
    interface Failure {
        void failed(String key, String detail);
    }

    static void find(Plugin plugin,
                    DropType type,
                    Target target,
                    Search search,
                    Predicate<Material> avoid,
                    Predicate<Location> free,
                    Consumer<Location> found,
                    Failure failed) {
        // A world named in the target overrides the drop type's world.
        String worldName = target.world() != null ? target.world() : type.world;
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            failed.failed("unknown-world", worldName);
            return;
        }
        if (world.getEnvironment() == World.Environment.NETHER) {
            // The Nether has no sky.
            failed.failed("no-sky", world.getName());
            return;
        }

        // Chunks are generated only when Chunks.async() is true; a fixed target then generates
        // even if the type's generateChunks is off.
        boolean generate = Chunks.async() && (type.generateChunks || target.fixed());
        if (target.fixed()) {
            // A fixed target gets exactly one try, and if no location comes of it the failure is
            // reported as "no-ground" with its x and z.
            one(plugin, world, target.x(), target.y(), target.z(), generate, avoid, search, found,
                    () -> failed.failed("no-ground", target.x() + " " + target.z()));
            return;
        }
        if (type.mode == DropType.Mode.POINTS) {
            // Shuffling a copy leaves type.points in its configured order and gives each search
            // its own order.
            List<DropType.Point> order = new ArrayList<>(type.points);
            Collections.shuffle(order);
            points(plugin, world, order, 0, generate, avoid, free, search, found, failed);
        } else {
            int cx;
            int cz;
            if (type.centreAtSpawn) {
                Location spawn = world.getSpawnLocation();
                cx = spawn.getBlockX();
                cz = spawn.getBlockZ();
            } else {
                cx = type.centreX;
                cz = type.centreZ;
            }
            // The border is read once per search and reused for every attempt.
            new Ring(plugin, world, type, cx, cz, Border.of(world), generate, avoid, free, search, found, failed)
                    .attempt(0);
        }
    }

    /**
     * Rejection-sampling over an annulus.
     */
    private record Ring(Plugin plugin,
                        World world,
                        DropType type,
                        int cx,
                        int cz,
                        Border border,
                        boolean generate,
                        Predicate<Material> avoid,
                        Predicate<Location> free,
                        Search search,
                        Consumer<Location> found,
                        Failure failed) {

        /**
         * from carries the attempt count across asynchronous hops: the loop returns as soon as a
         * chunk load starts, and that load's callback resumes at i + 1. So type.attempts caps all
         * candidates together, including those dropped by the border or by free.
         */
        void attempt(int from) {
            if (search.cancelled || !plugin.isEnabled()) {
                return;
            }
            for (int i = from; i < type.attempts; i++) {
                ThreadLocalRandom random = ThreadLocalRandom.current();
                double lo = type.minRadius;
                double hi = type.maxRadius;
                // sqrt keeps the distribution uniform over the area, not clustered at the inner edge.
                double distance = Math.sqrt(lo * lo + random.nextDouble() * (hi * hi - lo * lo));
                double angle = random.nextDouble() * Math.PI * 2.0;
                // floor rather than a plain cast, so negative offsets map to the right block: -0.3
                // becomes -1, not 0.
                int x = cx + (int) Math.floor(Math.cos(angle) * distance);
                int z = cz + (int) Math.floor(Math.sin(angle) * distance);
                if (!border.inside(x, z)) {
                    continue;
                }
                // Check the spot before loading its chunk.
                if (!free.test(new Location(world, x + 0.5, 64, z + 0.5))) {
                    continue;
                }
                int next = i + 1;
                // The arithmetic shift gives the chunk coordinate and rounds down for negatives:
                // -1 >> 4 is -1.
                Chunks.lade(plugin, world, x >> 4, z >> 4, generate, loaded -> {
                    if (search.cancelled) {
                        return;
                    }
                    // A chunk that could not be loaded counts as a failed attempt, like a column
                    // with no suitable surface.
                    Location surface = loaded ? surface(world, x, z, avoid) : null;
                    if (surface != null) {
                        found.accept(surface);
                    } else {
                        attempt(next);
                    }
                });
                return;
            }
            // Reached only when a loop runs out of attempts without starting a chunk load.
            failed.failed("no-spot", String.valueOf(type.attempts));
        }
    }

    /**
     * Walks the shuffled list one point at a time; each point that fails hands control to the next
     * index, and running past the end reports "no-point" with the list size.
     */
    private static void points(Plugin plugin,
                               World world,
                               List<DropType.Point> order,
                               int index,
                               boolean generate,
                               Predicate<Material> avoid,
                               Predicate<Location> free,
                               Search search,
                               Consumer<Location> found,
                               Failure failed) {
        if (search.cancelled || !plugin.isEnabled()) {
            return;
        }
        if (index >= order.size()) {
            failed.failed("no-point", String.valueOf(order.size()));
            return;
        }
        DropType.Point point = order.get(index);
        // A point may name its own world; if that world is not loaded, the point is skipped.
        World target = point.world() == null ? world : Bukkit.getWorld(point.world());
        Runnable next = () ->
                points(plugin, world, order, index + 1, generate, avoid, free, search, found, failed);
        // Points that fail the free check or have no world are skipped without loading a chunk.
        if (target == null || !free.test(new Location(target, point.x() + 0.5, 64, point.z() + 0.5))) {
            next.run();
            return;
        }
        one(plugin, target, point.x(), point.y(), point.z(), generate, avoid, search, found, next);
    }

    private static void one(Plugin plugin,
                            World world,
                            int x,
                            Integer y,
                            int z,
                            boolean generate,
                            Predicate<Material> avoid,
                            Search search,
                            Consumer<Location> found,
                            Runnable next) {
        Chunks.lade(plugin, world, x >> 4, z >> 4, generate, loaded -> {
            if (search.cancelled) {
                return;
            }
            Location located = null;
            if (loaded) {
                if (y == null) {
                    located = surface(world, x, z, avoid);
                } else if (y > world.getMinHeight() && y < world.getMaxHeight() - 1) {
                    located = new Location(world, x + 0.5, y, z + 0.5);
                }
            }
            if (located != null) {
                found.accept(located);
            } else {
                next.run();
            }
        });
    }

    /**
     * The spot just above the highest block, or null if unsuitable. Top materials matching avoid rule out a spot,
     * and the two blocks above must be free.
     */
    static Location surface(World world, int x, int z, Predicate<Material> avoid) {
        // MOTION_BLOCKING ignores blocks such as plants that nothing collides with, so the top is
        // the highest block that blocks movement or holds fluid.
        Block top = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING);
        Material material = top.getType();
        // Air, non-solid tops such as water and materials matched by avoid all rule the column
        // out.
        if (material.isAir() || !material.isSolid() || avoid.test(material)) {
            return null;
        }
        int y = top.getY() + 1;
        // Room is needed for the landing block and the one above it: with a max height of 320, y
        // may be at most 317.
        if (y <= world.getMinHeight() || y + 2 >= world.getMaxHeight()) {
            return null;
        }
        if (!free(world.getBlockAt(x, y, z)) || !free(world.getBlockAt(x, y + 1, z))) {
            return null;
        }
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    private static boolean free(Block block) {
        Material material = block.getType();
        // A block counts as free only if it is neither solid nor liquid, so water above the ground
        // also rejects the spot.
        return !material.isSolid() && !block.isLiquid();
    }

    /**
     * The world border, if there is one. Drops must not land outside it.
     */
    private record Border(double cx, double cz, double half) {
        /**
         * With an infinite half-width, inside() accepts every column.
         */
        static final Border NONE = new Border(0, 0, Double.MAX_VALUE);

        static Border of(World world) {
            // Any runtime failure while reading the border falls back to NONE, so the search goes
            // on without a border.
            try {
                WorldBorder border = world.getWorldBorder();
                Location center = border.getCenter();
                // One block is taken off the half-size to keep drops off the edge: a size of 1000
                // gives 499.
                return new Border(center.getX(), center.getZ(), border.getSize() / 2.0 - 1.0);
            } catch (RuntimeException ignored) {
                return NONE;
            }
        }

        boolean inside(int x, int z) {
            // Compares the block centre: with centre 0 and half 499, x = 498 (498.5) is inside and
            // x = 499 (499.5) is not.
            return Math.abs(x + 0.5 - cx) <= half && Math.abs(z + 0.5 - cz) <= half;
        }
    }
}
