/*
 * Loads one chunk and reports success to a Boolean callback, preferring the async chunk method
 * found by reflection when the class is first used. When that method is absent, the synchronous
 * load runs inside a task scheduled for the chunk's centre. When it is present, the returned
 * future's completion is moved back to that same location through inRegion. Every failure path the
 * code detects (null world, disabled plugin, reflective error, non-future result, failed or empty
 * future, rejected scheduling) delivers false.
 */
package net.beltaza.lootdrop;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.beltaza.lootdrop.lib.platform.Scheduler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Chunk loading that prefers the async {@code World#getChunkAtAsync} and
 * falls back to the synchronous call when it does not exist.
 */
final class Chunks {

    private Chunks() {
    }

    /* ---- API detection -------------------------------------------------- */

    // World#getChunkAtAsync(x, z, boolean), looked up once by reflection; a
    // missing method takes the synchronous fallback.
    private static final Method ASYNC = sucheAsync();

    /**
     * Runs once, from the static initializer of ASYNC; a null result is what async() and lade test
     * to choose the synchronous path.
     */
    private static Method sucheAsync() {
        try {
            return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    static boolean async() {
        return ASYNC != null;
    }

    /* ---- Laden ---------------------------------------------------------- */

    /**
     * Loads a chunk and reports, on the thread bound to the chunk's location,
     * whether it could be loaded. Any failure delivers {@code false}.
     */
    static void lade(Plugin plugin, World welt, int cx, int cz, boolean generate, Consumer<Boolean> sink) {
        // A missing world or a disabled plugin answers false at once on the calling thread,
        // without scheduling anything.
        if (welt == null || !plugin.isEnabled()) {
            sink.accept(false);
            return;
        }

        // Both the load and the callback run inside the scheduled task, so the synchronous load
        // happens on the thread bound to the chunk's location.
        if (ASYNC == null) {
            inRegion(plugin, welt, cx, cz,
                    () -> sink.accept(ladeSynchron(welt, cx, cz, generate)), sink);
            return;
        }

        Object result;
        try {
            result = ASYNC.invoke(welt, cx, cz, generate);
        } catch (ReflectiveOperationException | RuntimeException e) {
            sink.accept(false);
            return;
        }
        // A null or non-future return value is treated like a failed call.
        if (!(result instanceof CompletableFuture<?> future)) {
            sink.accept(false);
            return;
        }
        // This callback may run on whatever thread completes the future, which is why success is
        // routed through inRegion rather than delivered here.
        future.whenComplete((chunk, error) -> {
            if (chunk == null || error != null) {
                sink.accept(false);
                return;
            }
            // Once the plugin is disabled, nothing more is scheduled on its behalf and the sink
            // receives no value.
            if (!plugin.isEnabled()) {
                return;
            }
            inRegion(plugin, welt, cx, cz, () -> sink.accept(true), sink);
        });
    }

    /**
     * Schedules {@code task} on the thread at the chunk's centre. A rejected
     * scheduling delivers {@code false} instead of leaving the caller waiting.
     */
    private static void inRegion(Plugin plugin, World welt, int cx, int cz, Runnable task, Consumer<Boolean> sink) {
        try {
            Scheduler.atLocation(plugin, mitte(welt, cx, cz), task);
        } catch (RuntimeException rejected) {
            plugin.getLogger().fine("Chunk-Antwort verworfen: " + rejected);
            sink.accept(false);
        }
    }

    private static boolean ladeSynchron(World welt, int cx, int cz, boolean generate) {
        try {
            if (!generate && !welt.isChunkGenerated(cx, cz)) {
                // Ungenerated chunks are not loaded unless generation is allowed.
                return false;
            }
            // Loads the chunk, and generates it when needed; any runtime exception from the world
            // becomes false.
            welt.getChunkAt(cx, cz);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static Location mitte(World welt, int cx, int cz) {
        // Block centre of the chunk at y 64: cx 3 gives x 56, cx -1 gives x -8.
        return new Location(welt, (cx << 4) + 8, 64, (cz << 4) + 8);
    }
}
