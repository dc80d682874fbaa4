/*
 * Holds one live drop: fixed placement, loot and timestamps computed at construction, plus a state
 * machine running FALLING, SEALED or OPEN, then DONE. land, unseal and finish each check and
 * change the state under the object's monitor, so each transition takes effect only once.
 * underLock lets callers combine a state check with their own action under that same monitor.
 * height and secondsSealed are pure functions of a caller-supplied clock value.
 */
package net.beltaza.lootdrop;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

/**
 * One live drop: falling, sealed, open and finally done.
 *
 * <p>Every state transition is synchronized and happens at most once; when
 * two threads race for it, the loser sees {@code false} and does nothing.
 */
final class Drop {

    enum State {FALLING, SEALED, OPEN, DONE}

    /** How the drop ended. */
    enum End {CLAIMED, EXPIRED, STOPPED}

    // --- fixed at creation ---
    final int id;
    final String session;
    final DropType type;
    final Location spot;
    final World world;
    final int chunkX;
    final int chunkZ;
    final LootTable.Loot loot;
    final long started;
    final long landsAt;
    final long opensAt;
    final long endsAt;
    final Rig rig;

    /**
     * Volatile so the unsynchronized getters and done() see the latest state written under the
     * monitor.
     */
    private volatile State state = State.FALLING;
    private volatile End end;
    private volatile String winner;

    /** Set exactly once across all threads. */
    final AtomicBoolean queued = new AtomicBoolean();
    volatile long queuedAt;
    boolean ticketed;
    long releasedAt;
    /** Last second that was shown; -1 before the first. */
    long shownSecond = -1;

    Drop(int id,
                  String session,
                  DropType type,
                  Location spot,
                  LootTable.Loot loot,
                  long started,
                  NamespacedKey dropMarker) {
        this.id = id;
        this.session = session;
        this.type = type;
        // Cloned so later changes to the caller's Location do not move the drop.
        this.spot = spot.clone();
        this.world = spot.getWorld();
        // Arithmetic shift floors toward negative infinity: block x 17 gives chunk 1, block x -1
        // gives chunk -1.
        this.chunkX = spot.getBlockX() >> 4;
        this.chunkZ = spot.getBlockZ() >> 4;
        this.loot = loot;

        this.started = started;
        // All timestamps count from started. Example: started 0, fall 15000, protection 20000,
        // lifetime 600000 gives landsAt 15000, opensAt 35000, endsAt 615000. Lifetime is counted
        // from landing, not from opening.
        this.landsAt = started + type.fallMillis;
        this.opensAt = landsAt + type.protectionMillis;
        this.endsAt = landsAt + type.lifetimeMillis;

        this.rig = new Rig(this, dropMarker);
    }

    State state() {
        return state;
    }

    End end() {
        return end;
    }

    String winner() {
        return winner;
    }

    long secondsSealed(long now) {
        // Rounds up to whole seconds: 1500 ms left shows 2, 1 ms shows 1, 0 or less shows 0.
        return Math.max(0, (opensAt - now + 999) / 1000);
    }

    /** Height above the landing point at {@code now} - eases out like a real fall. */
    float height(long now) {
        // A zero-length fall, or any time at or after landing, returns 0, which also avoids
        // dividing by fallMillis.
        if (type.fallMillis <= 0 || now >= landsAt) {
            return 0;
        }
        // Example: fallHeight 50, fallMillis 15000, 7500 ms elapsed gives ratio 0.5 and a height
        // of about 50 × 0.38 = 19 blocks.
        double ratio = Math.max(0, Math.min(1, (double) (now - started) / type.fallMillis));
        return (float) (type.fallHeight * Math.pow(1.0 - ratio, 1.4));
    }

    /** Ends the fall - exactly once; another thread sees false. */
    synchronized boolean land() {
        if (state != State.FALLING) {
            return false;
        }
        // With no protection time the drop skips SEALED and opens on landing.
        state = type.protectionMillis > 0 ? State.SEALED : State.OPEN;
        return true;
    }

    /** Sealed to open - exactly once; another thread sees false. */
    synchronized boolean unseal() {
        if (state != State.SEALED) {
            return false;
        }
        state = State.OPEN;
        return true;
    }

    /** Wins the ending - exactly once; another thread sees false. */
    synchronized boolean finish(End how, String byWhom) {
        // Any state except DONE can finish, including FALLING and SEALED, so a drop can end before
        // it ever opens.
        if (state == State.DONE) {
            return false;
        }
        state = State.DONE;
        this.end = how;
        this.winner = byWhom;
        return true;
    }

    /**
     * Runs {@code body} inside the state monitor and returns its result - the
     * one lock {@link #finish} takes. A caller that reads the state and then
     * acts on it passes {@code body} here so the reading and the acting are a
     * single step. Keep the body short: it runs while the lock is held.
     */
    synchronized <T> T underLock(Supplier<T> body) {
        // Java monitors are reentrant, so the body may itself call land, unseal or finish on this
        // drop without deadlocking.
        return body.get();
    }

    boolean done() {
        return state == State.DONE;
    }

    /** Planar distance to a location - foreign-world locations count as infinitely far. */
    double distanceSquared(Location to) {
        // Only x and z count; a height difference does not add to the distance.
        if (to.getWorld() == null || !to.getWorld().equals(world)) {
            return Double.MAX_VALUE;
        }
        double dx = to.getX() - spot.getX();
        double dz = to.getZ() - spot.getZ();
        return dx * dx + dz * dz;
    }
}
