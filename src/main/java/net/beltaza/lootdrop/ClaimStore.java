/*
 * Counts how many drops each player has opened, keeping an in-memory count for online players and
 * a persisted record per player UUID in the storage. joined and add change the maps on the
 * caller's thread and queue their storage work on one single-thread executor. Because tasks run in
 * the order they were queued, a join read always finishes before a later add's write for the same
 * player. shutdown must come last: it drains the worker, then flushes and closes the storage.
 */
package net.beltaza.lootdrop;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.lootdrop.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * How often a player has opened a drop, persisted in LootDrop's own namespace
 * of the storage.
 *
 * <p>The {@link #cache} and {@link #online} state is changed on the caller's
 * thread, the reads and write-backs run on the worker thread. A worker result
 * is only installed while its player is still in {@link #online}.
 *
 * <p>The cache holds the one disk read taken at join plus this session's
 * drops; the store is not read again while the player stays online.
 */
final class ClaimStore {

    /** Namespace of this plugin in the storage. */
    static final String NS = "lootdrop-claims";

    /**
     * Keys inside each player's stored record: the count, the time of the last opening in epoch
     * millis, and the last known name.
     */
    private static final String F_CLAIMED = "claimed";
    private static final String F_LAST = "last";
    private static final String F_NAME = "name";

    private final Plugin plugin;
    private final Storage storage;

    /** Online players' counts. */
    private final Map<UUID, Integer> cache = new ConcurrentHashMap<>();
    /** Players who are online right now. */
    private final Set<UUID> online = ConcurrentHashMap.newKeySet();

    /** Single worker: storage work never blocks the caller. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "SKLootDrop-Storage"));

    ClaimStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Cached count, null while it has not been loaded yet. */
    Integer cached(UUID player) {
        return cache.get(player);
    }

    /**
     * The player is marked online before the read is queued, so the guard inside the task accepts
     * the result unless quit runs first.
     */
    void joined(UUID player) {
        online.add(player);
        submit(() -> {
            // A missing record or field parses to 0.
            int stand = number(storage.read(NS, player.toString()).get(F_CLAIMED));
            // Only install the value while the player is still in.
            if (online.contains(player)) {
                cache.put(player, stand);
            }
        }, "read the drop count of " + player);
    }

    void quit(UUID player) {
        // Removing the player from online also makes any storage task still queued for them
        // discard its result instead of filling the cache.
        online.remove(player);
        cache.remove(player);
    }

    void add(UUID player, String name) {
        // Session state first, persistence second: a worker rejected during
        // shutdown loses only the disk write, never the in-memory count.
        cache.merge(player, 1, Integer::sum);
        // The time is taken now, on the caller's thread, so it records when the drop was opened
        // rather than when the worker gets to it.
        long opened = System.currentTimeMillis();
        submit(() -> {
            // Recomputes the count from disk rather than the cache. Example: disk holds 4 and the
            // join read is still queued, so the merge sets the cache to 1; the read then installs
            // 4, this task writes 5 and installs 5.
            Map<String, String> data = new HashMap<>(storage.read(NS, player.toString()));
            int stand = number(data.get(F_CLAIMED)) + 1;
            data.put(F_CLAIMED, String.valueOf(stand));
            data.put(F_LAST, String.valueOf(opened));
            data.put(F_NAME, name == null ? "" : name);
            storage.write(NS, player.toString(), data);
            // Flushed after every single write, so each count reaches disk without waiting for
            // shutdown.
            storage.flush();
            if (online.contains(player)) {
                cache.put(player, stand);
            }
        }, "count the opened drop of " + name + " (" + player + ")");
    }

    /** Parses a stored count; anything unreadable counts as 0. */
    private static int number(String value) {
        // Examples: " 7 " gives 7, "-3" gives 0, "abc" gives 0, and a value too large for an int
        // also gives 0.
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** Runs the task on the worker and logs any failure of it. */
    private void submit(Runnable task, String what) {
        try {
            // Only RuntimeExceptions are caught and logged, so one failing task does not stop the
            // executor from running later ones.
            worker.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException failure) {
                    plugin.getLogger().log(Level.WARNING, "Could not " + what, failure);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor rejects new work once shutdown has been called.
            plugin.getLogger().warning("Could not " + what + ": the plugin is shutting down.");
        }
    }

    void shutdown() {
        // Tasks queued before this call still run; only new submissions are rejected.
        worker.shutdown();
        try {
            // Tasks still running after 5s are abandoned.
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Drop counts did not finish saving within 5s.");
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // The flush runs even after a timeout or an interrupt, and close runs even when the flush
        // fails.
        try {
            storage.flush();
        } catch (RuntimeException failure) {
            plugin.getLogger().log(Level.SEVERE, "Could not write the drop counts on shutdown", failure);
        }
        storage.close();
    }
}
