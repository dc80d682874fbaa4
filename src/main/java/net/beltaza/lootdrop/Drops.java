/*
 * Holds the set of running crate drops and drives each one from a single repeating global timer.
 * globalTick hands every drop to its own location's scheduler, where tick moves it through the
 * falling, sealed and open phases and updates its entity rig, hologram and announcements. start
 * looks for a spot through Spots.find and spawns the drop only after a spot is found, rolling its
 * loot once at that moment. claim picks a winner under the drop's lock, then pays out money,
 * items, messages and console commands outside that lock. Each drop is indexed both by numeric id
 * and by a session string stored on its entities, which lets entities be traced back to their drop
 * and lets orphans be swept. cleanup removes the entities, releases the chunk ticket and drops
 * both index entries.
 */
package net.beltaza.lootdrop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.beltaza.lootdrop.lib.economy.EconomyHook;
import net.beltaza.lootdrop.lib.platform.Players;
import net.beltaza.lootdrop.lib.platform.Scheduler;
import net.beltaza.lootdrop.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps track of every running drop, drives them from a timer, and hands them to the player who
 * opens them.
 *
 * <p>A drop goes FALLING, then SEALED (landed but not yet open), then OPEN, then DONE. The claim
 * decision is made under the drop's lock, so only one player can win a drop.
 */
final class Drops {
 
    private final LootDropPlugin plugin;
    /**
     * Persistent-data key under which drop entities carry their session string; session() reads it
     * back.
     */
    private final NamespacedKey key;
 
    /**
     * Drops by id. Every removal passes the drop itself, so a call holding an old drop never
     * removes a different drop under the same key.
     */
    private final Map<Integer, Drop> running = new ConcurrentHashMap<>();
    /**
     * The same drops keyed by session string. byEntity and sweep use it to map an entity back to
     * its drop.
     */
    private final Map<String, Drop> bySession = new ConcurrentHashMap<>();
    /**
     * Spot searches that have begun but have not yet spawned or failed. They count toward busy(),
     * so the limit in start also covers drops that are still being placed.
     */
    private final Set<Spots.Search> searching = ConcurrentHashMap.newKeySet();
    /**
     * Id source. incrementAndGet makes the first id 1, and ids only grow, which newest and sorted
     * rely on.
     */
    private final AtomicInteger ids = new AtomicInteger();
 
    private Scheduler.Task ticker;
    /**
     * Ticks between drive steps, always kept within 1..20. The same value is passed to every
     * rig.pose call.
     */
    private volatile int stepTicks = 3;
    /**
     * Time of the last timetable step. It starts at 0, so the first global tick steps the
     * timetable.
     */
    private volatile long lastSchedule;
    /**
     * Name of the most recent winning claimer, empty until someone wins.
     */
    private volatile String lastWinner = "";
 
    Drops(LootDropPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "drop");
    }
 
    NamespacedKey key() {
        return key;
    }
 
    // ------------------------------------------------------------------ the ticker
 
    /** Starts (or restarts) the drive loop at the configured step speed. */
    void startTicker(int ticks) {
        // Cancelling first means a restart never leaves two timers running.
        stopTicker();
        // Clamps the value: 0 becomes 1 and 40 becomes 20. The result serves as both the first
        // delay and the period.
        stepTicks = Math.max(1, Math.min(20, ticks));
        ticker = Scheduler.timer(plugin, this::globalTick, stepTicks, stepTicks);
    }
 
    void stopTicker() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }
 
    /**
     * Runs on the global timer and does nothing to the world itself. It hands every drop that is not
     * already queued to its own region, and steps the timetable once a second.
     */
    private void globalTick() {
        long now = System.currentTimeMillis();
        for (Drop drop : running.values()) {
            // The compare-and-set lets only one region task per drop be pending at a time. The
            // flag is cleared in the finally block after the task runs, or at once if scheduling
            // throws.
            if (drop.queued.compareAndSet(false, true)) {
                // Records when the task was queued, so a drop whose task never runs can be caught
                // by the branch below.
                drop.queuedAt = now;
                try {
                    Scheduler.atLocation(plugin, drop.spot, () -> {
                        try {
                            tick(drop, System.currentTimeMillis());
                        } catch (RuntimeException fault) {
                            plugin.getLogger().log(Level.WARNING, "Drop #" + drop.id + " failed a tick", fault);
                        } finally {
                            drop.queued.set(false);
                        }
                    });
                } catch (RuntimeException noRegion) {
                    // Scheduling failed, so no task will clear the flag. Clearing it here lets the
                    // next global tick try again.
                    drop.queued.set(false);
                }
            } else if (now - drop.queuedAt > 60_000 && !drop.done() && drop.finish(Drop.End.STOPPED, null)) {
                // That drop's region has not ticked for a minute. Take it off the list so a
                // scheduled drop is not held back forever.
                plugin.getLogger().warning("Drop #" + drop.id + " at " + coords(drop)
                        + " got no tick from its region for a minute and was taken off the list.");
                // Only the indexes are dropped here; cleanup is not run from this thread, so the
                // rig and the chunk ticket are left as they are.
                forget(drop);
            }
        }
        // Steps the timetable once at least 1000 ms have passed, using the same clock reading.
        // With stepTicks at 3 and 20 ticks a second, that is every seventh global tick (1050 ms).
        if (now - lastSchedule >= 1000) {
            lastSchedule = now;
            plugin.timetable().tick(now);
        }
    }
 
    /** Steps one drop, on its own region. */
    private void tick(Drop drop, long now) {
        // A drop ended by stop, claim or expiry whose cleanup task has not run yet is cleaned
        // here. Whichever task reaches it first removes the entities, and the ticketed flag keeps
        // the ticket from being released twice.
        if (drop.done()) {
            cleanup(drop);
            return;
        }
        // Takes the chunk ticket if the drop does not hold one. The flag limits this to one add,
        // matched by one remove in cleanup.
        if (!drop.ticketed) {
            drop.ticketed = true;
            ticket(drop, true);
        }
        if (!drop.world.isChunkLoaded(drop.chunkX, drop.chunkZ)) {
            return; // Nobody is near enough for this to matter for now.
        }
 
        Look look = drop.type.look;
        switch (drop.state()) {
            case FALLING -> {
                // When the fall time is reached, the drop lands on this step and the falling pose
                // is skipped.
                if (now >= drop.landsAt) {
                    landed(drop, now);
                    return;
                }
                Rig.Pose pose = pose(drop, now);
                drop.rig.ensure(pose, true, false);
                drop.rig.pose(pose, stepTicks);
                // The trail plays at the crate's centre: the spot, shifted by the sway offsets,
                // the current height and half the crate scale.
                Location here = drop.spot.clone().add(pose.swayX(), pose.height() + look.crateScale / 2.0F, pose.swayZ());
                look.trail.play(here);
            }
            case SEALED -> {
                // While sealed, balloons are requested only when the look keeps them after
                // landing.
                drop.rig.ensure(groundPose(drop, now), keepsBalloons(drop), true);
                if (now >= drop.opensAt) {
                    // unseal is checked so the open hologram and the open announcement go out only
                    // when this call changed the state.
                    if (drop.unseal()) {
                        drop.rig.text(hologram(drop, "open", now));
                        plugin.announce("open", values(drop, now), drop.world);
                    }
                } else {
                    countdown(drop, now);
                }
            }
            case OPEN -> {
                drop.rig.ensure(groundPose(drop, now), keepsBalloons(drop), true);
                // The open hologram is rewritten every step, so placeholders such as the time left
                // stay current.
                drop.rig.text(hologram(drop, "open", now));
                // Expiry goes through finish, so if a claim already ended the drop, nothing is
                // announced and cleanup is left to the claim's task.
                if (now >= drop.endsAt && drop.finish(Drop.End.EXPIRED, null)) {
                    look.vanish.play(drop.spot.clone().add(0, 0.5, 0));
                    plugin.announce("expired", values(drop, now), drop.world);
                    cleanup(drop);
                    return;
                }
            }
            default -> {
            }
        }
        // releasedAt stays 0 unless the look releases its balloons. Released balloons keep being
        // posed, so they rise for five seconds, and then they are removed.
        if (drop.releasedAt > 0 && drop.rig.hasBalloons()) {
            if (now - drop.releasedAt > 5_000) {
                drop.rig.removeBalloons();
            } else {
                drop.rig.pose(groundPose(drop, now), stepTicks);
            }
        }
    }
 
    /** Whether the balloons stay on the crate after it has landed. */
    private boolean keepsBalloons(Drop drop) {
        return drop.type.look.afterLanding == Look.AfterLanding.STAY;
    }
 
    /** Puts the crate down and leaves it waiting to be claimed. */
    private void landed(Drop drop, long now) {
        // land() decides whether this call lands the drop. The state read afterwards can be SEALED
        // or already OPEN, and it picks both the hologram phase and the announcement key.
        if (!drop.land()) {
            return;
        }
        Look look = drop.type.look;
        drop.rig.text(hologram(drop,
                drop.state() == Drop.State.SEALED ? "sealed" : "open", now));
        drop.rig.ensure(groundPose(drop, now), true, true);
        drop.rig.pose(groundPose(drop, now), stepTicks);
        look.landing.play(drop.spot.clone().add(0, 0.2, 0));
        // RELEASE lets the balloons go and starts the clock that tick and groundPose use for
        // rising. POP plays the vanish effect crateScale + 3 blocks above the spot and removes the
        // balloons. STAY leaves them attached.
        switch (look.afterLanding) {
            case RELEASE -> {
                drop.rig.dropStrings();
                drop.releasedAt = now;
            }
            case POP -> {
                look.vanish.play(drop.spot.clone().add(0, look.crateScale + 3.0, 0));
                drop.rig.removeBalloons();
            }
            default -> {
            }
        }
        plugin.announce(drop.state() == Drop.State.SEALED ? "landed" : "landed-open", values(drop, now), drop.world);
        // Stores the current second so the first countdown call does not redraw the text that was
        // just set.
        drop.shownSecond = drop.secondsSealed(now);
    }
 
    /** Re-words the hologram as the seconds turn over, so it only changes when it has to. */
    private void countdown(Drop drop, long now) {
        // Called every step but returns early until the whole second changes, so the hologram and
        // action bar are sent about once a second.
        long second = drop.secondsSealed(now);
        if (second == drop.shownSecond) {
            return;
        }
        drop.shownSecond = second;
        drop.rig.text(hologram(drop, "sealed", now));
 
        // A radius of 0 or less turns the action bar off, and so does an empty configured text.
        int radiusDistance = plugin.actionBarRadius();
        if (radiusDistance <= 0) {
            return;
        }
        String bar = plugin.text("actionbar", values(drop, now));
        if (bar.isEmpty()) {
            return;
        }
        // Compares squared distances, so a radius of 30 becomes 900 and no square root is taken
        // per player.
        double squared = (double) radiusDistance * radiusDistance;
        // A clone is captured so the per-player callbacks do not share the drop's own Location
        // object.
        Location spot = drop.spot.clone();
        Players.each(plugin, player -> {
            // The bar goes only to players in the same world who have the notify permission and
            // stand within the radius.
            if (player.getWorld().equals(spot.getWorld())
                    && player.hasPermission("sklootdrop.notify")
                    && player.getLocation().distanceSquared(spot) <= squared) {
                Text.actionBar(player, bar);
            }
        });
    }
 
    // ------------------------------------------------------------------ where everything is
 
    /** Where the falling crate and its balloon are at this moment. */
    private Rig.Pose pose(Drop drop, long now) {
        Look look = drop.type.look;
        float height = drop.height(now);
        double seconds = (now - drop.started) / 1000.0;
        // Spin grows with time since the start and wraps at 360. For example, 2.5 s at 90 degrees
        // a second gives 225.
        float spin = (float) ((seconds * look.spinDegreesPerSecond) % 360.0);
        // The sway fades out as the crate nears the ground.
        float tamed = drop.type.fallHeight > 0 ? (float) Math.min(1.0, height / drop.type.fallHeight * 1.5) : 0f;
        // tamed is height / fallHeight * 1.5, capped at 1: sway is full while the crate is in the
        // top third of its fall, then shrinks linearly to 0 at the ground (height 20 of 60 gives
        // 0.5). The two axes use periods of 3.2 s and 4.1 s, and Z has 0.6 of the amplitude.
        float swayX = (float) (look.sway * tamed * Math.sin(seconds * Math.PI * 2.0 / 3.2));
        float swayZ = (float) (look.sway * tamed * Math.cos(seconds * Math.PI * 2.0 / 4.1) * 0.6);
        return new Rig.Pose(height, spin, swayX, swayZ, 0f);
    }
 
    /** Where the crate and the balloon are while they are not falling: sitting, and maybe drifting. */
    private Rig.Pose groundPose(Drop drop, long now) {
        // It keeps the angle it landed with; released balloons rise over time.
        float spin = (float) ((drop.type.look.spinDegreesPerSecond * (drop.type.fallMillis / 1000.0)) % 360.0);
        // The landed spin is the value pose would give after a full fallMillis. Released balloons
        // rise 4 blocks a second, so 2.5 s after release gives 10; that figure is passed as the
        // pose's last value.
        float rise = drop.releasedAt > 0
                ? (now - drop.releasedAt) / 1000.0f * 4.0f
                : 0f;
        return new Rig.Pose(0, spin, 0, 0, rise);
    }
 
    // ------------------------------------------------------------------ the hologram
 
    /** Writes the hologram from the phase's own lines, joined by linebreaks, with placeholders filled in. */
    private String hologram(Drop drop, String phase, long now) {
        // Each phase (sealed or open) has its own configured lines. Placeholders are filled first,
        // then chat colours are applied, one line at a time.
        List<String> lines = plugin.hologramLines(phase);
        Map<String, String> values = values(drop, now);
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < lines.size(); index++) {
            if (index > 0) {
                out.append('\n');
            }
            out.append(Text.chat(Text.apply(lines.get(index), values)));
        }
        return out.toString();
    }
 
    private void ticket(Drop drop, boolean add) {
        try {
            if (add) {
                drop.world.addPluginChunkTicket(drop.chunkX, drop.chunkZ, plugin);
            } else {
                drop.world.removePluginChunkTicket(drop.chunkX, drop.chunkZ, plugin);
            }
        } catch (RuntimeException ignored) {
            // Not every build has a plugin chunk ticket.
            plugin.getLogger().fine("Chunk ticket for drop #" + drop.id + " not available: " + ignored);
        }
    }
 
    /**
     * Runs on the drop's region. It removes the rig, releases the ticket if one is held, then
     * drops the indexes. The ticketed flag keeps a second call from releasing the ticket again.
     */
    private void cleanup(Drop drop) {
        drop.rig.removeAll();
        if (drop.ticketed) {
            drop.ticketed = false;
            ticket(drop, false);
        }
        forget(drop);
    }
 
    private void forget(Drop drop) {
        running.remove(drop.id, drop);
        bySession.remove(drop.session, drop);
    }
 
    // ------------------------------------------------------------------ starting and stopping
 
    Collection<Drop> running() {
        // Returns a copy, so callers can iterate while the ticker adds or removes drops.
        return List.copyOf(running.values());
    }
 
    Drop get(int id) {
        return running.get(id);
    }
 
    int busy() {
        // Drops still searching for a spot count as busy too.
        return running.size() + searching.size();
    }
 
    /**
     * Finds a place for this drop and starts it there.
     *
     * <p>The crate is never created until the place is found.
     */
    void start(DropType type, Spots.Target target, CommandSender asker) {
        LootTable loot = plugin.table(type.loot);
        Map<String, String> early = new HashMap<>();
        early.put("drop", type.name);
        early.put("loot", type.loot);
 
        // A missing loot table stops the start before any search, message or limit check.
        if (loot == null) {
            if (asker != null) {
                plugin.message(asker, "no-loot", early);
            }
            plugin.getLogger().warning("Drop '" + type.id + "' points to the loot table '"
                    + type.loot + "', which is not in loot.yml - not started.");
            return;
        }
 
        int limit = plugin.maxActive();
        // A limit of 0 or less means no limit. With a limit of 3, two running drops plus one
        // search make busy() equal 3, and the request is refused.
        if (limit > 0 && busy() >= limit) {
            early.put("max", String.valueOf(limit));
            if (asker != null) {
                plugin.message(asker, "too-many", early);
            } else {
                plugin.getLogger().info("Scheduled drop '" + type.id + "' skipped: "
                        + limit + " drops are already running.");
            }
            return;
        }
 
        if (asker != null) {
            plugin.message(asker, "searching", early);
        }
 
        // The search is registered before Spots.find so that stop and shutdown can cancel it; both
        // callbacks remove it again.
        Spots.Search search = new Spots.Search();
        searching.add(search);
 
        Spots.find(plugin, type, target, search,
                ground -> plugin.avoidGround(ground),
                this::free,
                spot -> {
                    searching.remove(search);
                    // A search that finishes after the plugin is disabled, or after stop(null)
                    // marked it cancelled, spawns nothing.
                    if (!plugin.isEnabled() || search.cancelled) {
                        return;
                    }
                    spawn(type, loot, spot, asker);
                },
                (key, reason) -> {
                    searching.remove(search);
                    Map<String, String> values = new HashMap<>(early);
                    values.put("reason", reason);
                    values.put("world", reason);
                    tell(asker, key, values);
                    plugin.getLogger().warning("Drop '" + type.id + "' did not start: " + key + " (" + reason + ").");
                });
    }
 
    /** Keeps running drops at least 16 blocks apart. */
    private boolean free(Location spot) {
        // Sixteen blocks apart means a squared distance of 256. Drops that are done but not yet
        // removed do not block a spot.
        for (Drop drop : running.values()) {
            if (!drop.done() && drop.distanceSquared(spot) < 256.0) {
                return false;
            }
        }
        return true;
    }
 
    private void spawn(DropType type, LootTable table, Location spot, CommandSender asker) {
        long now = System.currentTimeMillis();
        // What comes out is decided here, once, and sealed into the drop.
        LootTable.Loot loot = table.roll(ThreadLocalRandom.current());
        // The session is a random long and the creation time, each in hex, joined together. It
        // tags the drop's entities and keys the second index.
        String session = Long.toHexString(ThreadLocalRandom.current().nextLong())
                + Long.toHexString(now);
        Drop drop = new Drop(ids.incrementAndGet(), session, type, spot, loot, now, key);
        // The drop is indexed before its ticket and rig exist, so the next global tick already
        // drives it.
        running.put(drop.id, drop);
        bySession.put(session, drop);
        // Setting ticketed here keeps tick from adding the same ticket a second time.
        drop.ticketed = true;
        ticket(drop, true);
 
        drop.rig.ensure(pose(drop, now), true, false);
 
        Map<String, String> values = values(drop, now);
        plugin.announce("spawned", values, drop.world);
        plugin.title(values, drop.world);
        tell(asker, "started", values);
    }
 
    private void tell(CommandSender sender, String path, Map<String, String> values) {
        if (sender == null) {
            return;
        }
        // A sender who is a player is messaged on their own entity scheduler.
        if (sender instanceof Player player) {
            // If scheduling on the player's entity throws, no message is sent.
            try {
                Scheduler.atEntity(plugin, player, () -> plugin.message(player, path, values));
            } catch (RuntimeException ignored) {
                // They are gone. There is no one to tell.
            }
        } else {
            plugin.message(sender, path, values);
        }
    }
 
    /**
     * Ends one drop, or all of them. It only changes their state; taking the entities away is
     * given to each drop's own region.
     */
    int stop(Integer id) {
        int stopped = 0;
        // With no id, every pending search is cancelled as well. With an id, only the matching
        // drop is ended and searches carry on.
        if (id == null) {
            for (Spots.Search search : searching) {
                search.cancelled = true;
            }
            searching.clear();
        }
        for (Drop drop : running.values()) {
            if (id != null && drop.id != id) {
                continue;
            }
            // Only drops that this call actually ended are counted, so a drop that is already
            // finished is not counted again.
            if (drop.finish(Drop.End.STOPPED, null)) {
                stopped++;
                try {
                    // Removal is scheduled on the drop's region. If scheduling fails, only the
                    // indexes are cleared.
                    Scheduler.atLocation(plugin, drop.spot, () -> {
                        drop.type.look.vanish.play(drop.spot.clone().add(0, 0.5, 0));
                        cleanup(drop);
                    });
                } catch (RuntimeException noRegion) {
                    forget(drop);
                }
            }
        }
        return stopped;
    }
 
    /** Called once on plugin disable. Removes every entity a drop owns still in the world. */
    void shutdown() {
        // The timer stops first so no new region tasks are queued during teardown.
        stopTicker();
        for (Spots.Search search : searching) {
            search.cancelled = true;
        }
        searching.clear();
        for (Drop drop : running.values()) {
            // The result is ignored: every drop is ended and its rig removal attempted either way.
            drop.finish(Drop.End.STOPPED, null);
            try {
                drop.rig.removeAll();
            } catch (RuntimeException ignored) {
                // Entities are owned by their own regions on Folia.
            }
        }
        running.clear();
        bySession.clear();
    }
 
    // ------------------------------------------------------------------ telling them apart
 
    /** The drop that owns this entity, or null. */
    Drop byEntity(Entity entity) {
        // Gives null for entities without a session and for sessions that are no longer indexed.
        String session = session(entity);
        return session == null ? null : bySession.get(session);
    }
 
    String session(Entity entity) {
        if (entity == null) {
            return null;
        }
        try {
            // Reads the session string stored under the plugin key; an entity without a value
            // gives null.
            return entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        } catch (RuntimeException ignored) {
            // The value under the key is not a string.
            return null;
        }
    }
 
    /**
     * The orphan sweep: removes entities that carry the plugin's key or tag but belong to no drop
     * that is still running.
     */
    int sweep(List<Entity> found) {
        int removed = 0;
        for (Entity entity : found) {
            String session = session(entity);
            // An entity counts as the plugin's if it carries a session value or the sklootdrop
            // scoreboard tag.
            boolean ours = session != null;
            boolean tagged = entity.getScoreboardTags().contains(Rig.TAG);
            if (!ours && !tagged) {
                continue;
            }
            // Only entities of an indexed drop that is not done are kept. Tag-only entities and
            // those of unknown or finished sessions are removed.
            if (session != null) {
                Drop drop = bySession.get(session);
                if (drop != null && !drop.done()) {
                    continue;
                }
            }
            entity.remove();
            removed++;
        }
        return removed;
    }
 
    // ------------------------------------------------------------------ opening one
 
    private enum Result { FALLING, SEALED, GONE, FULL, REFUSED, CLAIMED }
 
    /**
     * Hands a drop to one player.
     *
     * <p>The whole decision is made in {@code underLock}, which is where the race is lost or won.
     */
    void claim(Player player, Drop drop) {
        // The time is read once, so every check and placeholder in this claim uses the same
        // instant.
        long now = System.currentTimeMillis();
        if (!player.hasPermission("sklootdrop.open")) {
            plugin.message(player, "no-permission-open", values(drop, now));
            plugin.sound(player, "deny");
            return;
        }
 
        LootTable.Loot loot = drop.loot;
        // One-element arrays carry the refusal reason and the paid flag out of the lambda, which
        // can only capture effectively final locals.
        String[] reason = new String[1];
        boolean[] paid = new boolean[1];
 
        Result result = drop.underLock(() -> {
            switch (drop.state()) {
                case FALLING -> {
                    return Result.FALLING;
                }
                case SEALED -> {
                    // A sealed drop whose opening time has passed is opened here instead of
                    // waiting for the next tick. break falls through to the checks below;
                    // otherwise the player is told it is still sealed.
                    if (now >= drop.opensAt && drop.unseal()) {
                        break;
                    }
                    return Result.SEALED;
                }
                case DONE -> {
                    return Result.GONE;
                }
                default -> {
                }
            }
 
            // The fullness check runs only when configured and when the loot has items. It runs
            // before payment, so a claim refused for space pays nothing.
            if (plugin.refuseWhenFull() && !loot.items().isEmpty()
                    && !Fit.fits(player.getInventory().getStorageContents(), loot.items())) {
                return Result.FULL;
            }
 
            if (loot.money() > 0) {
                // Crediting happens inside the lock, after the state checks, so only the claim
                // that is about to win credits the money.
                EconomyHook.Booking booking = plugin.economy().credit(player, loot.money());
                if (booking.refused()) {
                    reason[0] = booking.reason();
                    return Result.REFUSED;
                }
                // A booking that is neither refused nor done still lets the claim go through. A
                // warning is logged and paid stays false.
                paid[0] = booking.done();
                if (!paid[0]) {
                    plugin.getLogger().warning("Drop #" + drop.id + " holds $"
                            + EconomyHook.format(loot.money()) + " but "
                            + (booking.outcome() == EconomyHook.Outcome.NO_ECONOMY
                                    ? "no Vault economy is installed" : "that is not an amount")
                            + " - nothing was paid to " + player.getName() + ".");
                }
            }
            // finish records the winner under the lock, so a second claimer later sees DONE and
            // gets GONE.
            drop.finish(Drop.End.CLAIMED, player.getName());
            return Result.CLAIMED;
        });
 
        // values is built after the lock, so for a claimed drop it already holds the winner's name
        // as player.
        Map<String, String> values = values(drop, now);
        switch (result) {
            case FALLING -> {
                plugin.message(player, "still-falling", values);
                plugin.sound(player, "deny");
            }
            case SEALED -> {
                plugin.message(player, "sealed", values);
                plugin.sound(player, "deny");
            }
            case GONE -> plugin.message(player, "gone", values);
            case FULL -> {
                values.put("slots", String.valueOf(Fit.slotsNeeded(loot.items())));
                plugin.message(player, "inventory-full", values);
                plugin.sound(player, "deny");
            }
            case REFUSED -> {
                values.put("reason", reason[0] == null ? "" : reason[0]);
                plugin.message(player, "economy-refused", values);
                plugin.sound(player, "deny");
            }
            // Everything in handOut runs outside the lock, on the thread that called claim.
            case CLAIMED -> handOut(player, drop, loot, paid[0], values);
        }
    }
 
    private void handOut(Player player, Drop drop, LootTable.Loot loot, boolean paid, Map<String, String> values) {
        lastWinner = player.getName();
        values.put("player", player.getName());
        plugin.message(player, "opened", values);
        if (paid) {
            plugin.message(player, "opened-money", Map.of("money", EconomyHook.format(loot.money())));
        }
        if (!loot.items().isEmpty()) {
            // Leftovers that do not fit are dropped at the player's feet and counted in items; the
            // count is reported only when it is above zero.
            int dropped = give(player, loot.items());
            plugin.message(player, "opened-items", Map.of("items", itemList(loot.items())));
            if (dropped > 0) {
                plugin.message(player, "items-dropped", Map.of("amount", String.valueOf(dropped)));
            }
        }
        for (String line : loot.lines()) {
            plugin.message(player, "opened-line", Map.of("line", Text.apply(line, values)));
        }
        if (loot.empty()) {
            plugin.message(player, "opened-empty", values);
        }
        runCommands(drop, loot, player);
        plugin.sound(player, "opened");
        // Records the winner's UUID and name in the plugin's store.
        plugin.store().add(player.getUniqueId(), player.getName());
        plugin.announce("claimed", values, drop.world);
        plugin.getLogger().info(player.getName() + " opened drop #" + drop.id + " ("
                + drop.type.id + ") at " + coords(drop) + ": $"
                + EconomyHook.format(paid ? loot.money() : 0) + ", " + loot.items().size()
                + " stack(s), " + loot.commands().size() + " command(s).");
 
        // The entities are taken down on their own region's thread, because Folia does not let
        // one thread take away another region's entity.
        try {
            Scheduler.atLocation(plugin, drop.spot, () -> {
                drop.type.look.open.play(drop.spot.clone().add(0, 0.6, 0));
                cleanup(drop);
            });
        } catch (RuntimeException noRegion) {
            // If the region cannot be scheduled, only the indexes are cleared.
            forget(drop);
        }
    }
 
    /** Puts the items in the inventory, and anything that did not fit on the ground beside them. */
    private int give(Player player, List<ItemStack> items) {
        int returned = 0;
        for (ItemStack stack : items) {
            // A clone is added so the loot's own stacks are never changed. addItem returns what
            // did not fit.
            Map<Integer, ItemStack> left = player.getInventory().addItem(stack.clone());
            for (ItemStack extra : left.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), extra);
                // Counts items, not stacks: leftovers of 10 and 4 add 14.
                returned += extra.getAmount();
            }
        }
        player.updateInventory();
        return returned;
    }
 
    private void runCommands(Drop drop, LootTable.Loot loot, Player player) {
        if (loot.commands().isEmpty()) {
            return;
        }
        // A separate placeholder set: here drop is the type id and uuid is included, unlike in
        // values().
        Map<String, String> values = new HashMap<>();
        values.put("player", player.getName());
        values.put("uuid", player.getUniqueId().toString());
        values.put("drop", drop.type.id);
        values.put("x", String.valueOf(drop.spot.getBlockX()));
        values.put("y", String.valueOf(drop.spot.getBlockY()));
        values.put("z", String.valueOf(drop.spot.getBlockZ()));
        values.put("world", drop.world.getName());
 
        // Placeholders are filled on the calling thread; the console later runs only these
        // finished strings.
        List<String> rendered = new ArrayList<>();
        for (String raw : loot.commands()) {
            rendered.add(Text.apply(raw, values));
        }
        // The console runs them, from the global scheduler.
        Scheduler.global(plugin, () -> {
            for (String command : rendered) {
                try {
                    // A false return from dispatchCommand is logged as an unknown command. An
                    // exception is logged for that one command, and the rest still run.
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                        plugin.getLogger().warning("Drop #" + drop.id + ": the server did not know the command /" + command);
                    }
                } catch (RuntimeException fault) {
                    plugin.getLogger().log(Level.WARNING,
                            "Drop #" + drop.id + ": the command /" + command + " failed", fault);
                }
            }
        });
    }
 
    /** A human list: {@code "2x Diamond&7, &f1x Apple"}. */
    static String itemList(List<ItemStack> items) {
        // Similar stacks are merged with their amounts summed, in first-seen order, by a linear
        // search with isSimilar. For example, 3 diamonds, 1 apple and 2 diamonds give "5x
        // Diamond&7, &f1x Apple".
        Map<ItemStack, Integer> merged = new LinkedHashMap<>();
        outer:
        for (ItemStack item : items) {
            for (Map.Entry<ItemStack, Integer> entry : merged.entrySet()) {
                if (entry.getKey().isSimilar(item)) {
                    entry.setValue(entry.getValue() + item.getAmount());
                    continue outer;
                }
            }
            merged.put(item, item.getAmount());
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<ItemStack, Integer> entry : merged.entrySet()) {
            parts.add(entry.getValue() + "x " + itemName(entry.getKey()));
        }
        return String.join("&7, &f", parts);
    }
 
    /** A name a player can read: the display name if there is one, otherwise the material nicely set out. */
    static String itemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        StringBuilder name = new StringBuilder();
        // DIAMOND_SWORD becomes "Diamond Sword"; empty pieces from doubled underscores are
        // skipped.
        for (String word : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
 
    // ------------------------------------------------------------------ what a message can be about
 
    /** Every {@code {placeholder}} a drop message can have filled in. */
    Map<String, String> values(Drop drop, long now) {
        Map<String, String> values = new HashMap<>();
        values.put("drop", drop.type.name);
        values.put("id", String.valueOf(drop.id));
        values.put("type", drop.type.id);
        values.put("x", String.valueOf(drop.spot.getBlockX()));
        values.put("y", String.valueOf(drop.spot.getBlockY()));
        values.put("z", String.valueOf(drop.spot.getBlockZ()));
        values.put("world", drop.world.getName());
        long sealed = drop.secondsSealed(now);
        values.put("seconds", String.valueOf(sealed));
        values.put("time", plugin.time(sealed));
        // Seconds left are rounded up: 1500 ms gives 2, 1 ms gives 1, and an end already past
        // gives 0.
        long left = Math.max(0, (drop.endsAt - now + 999) / 1000);
        values.put("left", plugin.time(left));
        // The state text is rendered with the values gathered so far, so it can use all of them
        // except player, which is added after it.
        values.put("state", plugin.text(stateKey(drop, now), values));
        String winner = drop.winner();
        values.put("player", winner == null ? "" : winner);
        return values;
    }
 
    /**
     * The message key that says what a drop is doing. A {@link Drop.State#SEALED} drop whose opening
     * time has passed already counts as open.
     */
    String stateKey(Drop drop, long now) {
        return switch (drop.state()) {
            case FALLING -> "state-falling";
            // Uses the same opensAt test as claim, so the text reads open as soon as a claim would
            // succeed, even before the next tick unseals the drop.
            case SEALED -> now >= drop.opensAt ? "state-open" : "state-sealed";
            case OPEN -> "state-open";
            case DONE -> "state-done";
        };
    }
 
    static String coords(Drop drop) {
        return drop.spot.getBlockX() + " " + drop.spot.getBlockY() + " " + drop.spot.getBlockZ()
                + " (" + drop.world.getName() + ")";
    }
 
    String lastWinner() {
        return lastWinner;
    }
 
    /** The newest drop that is not done yet, or null. */
    Drop newest() {
        Drop newest = null;
        for (Drop drop : running.values()) {
            // The highest id wins, because ids only grow.
            if (!drop.done() && (newest == null || drop.id > newest.id)) {
                newest = drop;
            }
        }
        return newest;
    }
 
    /** Every drop, oldest first. */
    List<Drop> sorted() {
        List<Drop> drops = new ArrayList<>(running.values());
        // Sorting by id gives creation order, because ids are handed out in increasing order.
        drops.sort(Comparator.comparingInt(drop -> drop.id));
        return drops;
    }
}
