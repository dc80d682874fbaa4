/*
 * Keeps, per scheduled drop type, the next start time in milliseconds, derived from a repeating
 * interval and from times of day. reset builds the slots and must run before tick does anything;
 * tick then starts the due drops, moves their triggers forward and announces warnings as each lead
 * time is crossed. Types that have no slot, because they are inactive or were added after the last
 * reset, are ignored by tick and report Long.MAX_VALUE from next.
 */
package net.beltaza.lootdrop;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * The schedules of all drops, and when they next start.
 */
final class Timetable {

    private final LootDropPlugin plugin;

    private static final class Slot {
        /**
         * Long.MAX_VALUE means the schedule has no interval, or no next start.
         */
        volatile long nextInterval = Long.MAX_VALUE;
        volatile long next = Long.MAX_VALUE;
        /**
         * The warning lead times already announced for the current trigger; it is cleared each
         * time the drop fires.
         */
        final Set<Double> warned = new HashSet<>();
    }

    private final Map<String, Slot> slots = new ConcurrentHashMap<>();

    Timetable(LootDropPlugin plugin) {
        this.plugin = plugin;
    }

    void reset(Collection<DropType> types, long now) {
        slots.clear();
        for (DropType type : types) {
            if (!type.schedule.active()) {
                continue;
            }
            Slot slot = new Slot();
            if (type.schedule.everyMinutes() > 0) {
                // Minutes become milliseconds: 1.5 minutes gives 90,000 ms after now.
                slot.nextInterval = now + Math.round(type.schedule.everyMinutes() * 60_000);
            }
            // The drop fires at whichever comes first, the interval or the next time of day.
            slot.next = Math.min(slot.nextInterval, type.schedule.nextTimeOfDay(now));
            slots.put(type.id, slot);
        }
    }

    /**
     * When the drop will next start; Long.MAX_VALUE if the schedule has no next start.
     */
    long next(String id) {
        Slot slot = slots.get(id);
        return slot == null ? Long.MAX_VALUE : slot.next;
    }

    /**
     * The drop that starts next.
     */
    DropType soonest() {
        // Only a strictly earlier time replaces the best, so ties keep the first type in
        // plugin.types() order, and null is returned when no type has a start time.
        DropType best = null;
        long at = Long.MAX_VALUE;
        for (DropType type : plugin.types()) {
            long next = next(type.id);
            if (next < at) {
                at = next;
                best = type;
            }
        }
        return best;
    }

    void tick(long now) {
        // Read once per tick, so every type in this pass is checked against the same player count.
        int online = Bukkit.getOnlinePlayers().size();

        for (DropType type : plugin.types()) {
            Slot slot = slots.get(type.id);
            if (slot == null) {
                continue;
            }
            DropType.Schedule schedule = type.schedule;

            if (now >= slot.next) {
                // The drop is due, but below the minimum player count it does not run. The trigger is advanced
                // regardless.
                if (online >= schedule.minPlayers()) {
                    plugin.getLogger().info("Scheduled drop '" + type.id + "' starts now.");
                    plugin.drops().start(type, Spots.Target.NONE, null);
                } else {
                    plugin.getLogger().info("Scheduled drop '" + type.id + "' skipped: "
                            + online + " player(s) online, " + schedule.minPlayers() + " needed.");
                }
                // The interval is advanced only if it has passed; when a time of day caused the
                // trigger, the interval is left as it was.
                if (slot.nextInterval <= now) {
                    // Jump over every skipped interval instead of replaying them one by one.
                    long interval = Math.round(schedule.everyMinutes() * 60_000);
                    long at = slot.nextInterval;
                    // With a 10-minute interval due at 12:00 and now 12:35, this steps through
                    // 12:10, 12:20 and 12:30 and stops at 12:40.
                    while (at <= now) {
                        at += interval;
                    }
                    slot.nextInterval = at;
                }
                slot.next = Math.min(slot.nextInterval, schedule.nextTimeOfDay(now));
                // Warnings start over for the next trigger.
                slot.warned.clear();
                continue;
            }

            boolean announce = false;
            for (double warn : schedule.warnMinutes()) {
                // A 5-minute warning for a start at T becomes due at T minus 300,000 ms.
                long warnAt = slot.next - Math.round(warn * 60_000);
                // add returns false for a lead time already announced, so each fires once per
                // trigger; several crossed in the same tick give a single announcement.
                if (now >= warnAt && slot.warned.add(warn)) {
                    announce = true;
                }
            }
            // Warn only when the minimum player count is met.
            if (announce && online >= schedule.minPlayers()) {
                // Rounds the remaining milliseconds up to whole seconds with a floor of one: 1,500
                // ms shows as 2 seconds.
                long remaining = Math.max(1, (slot.next - now + 999) / 1000);
                plugin.announce("warning",
                        Map.of(
                                "drop", type.name,
                                "type", type.id,
                                "time", plugin.time(remaining)),
                        null);
            }
        }
    }
}
