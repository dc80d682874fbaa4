/*
 * Tests how drops.yml entries are read, clamped and scheduled.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** DropType.readAll and Schedule.nextTimeOfDay. */
class DropTypeTest {

    /**
     * read parses the YAML text and hands it to readAll with a plain logger, giving the enabled,
     * valid types by id.
     */
    private static Map<String, DropType> read(String text) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return DropType.readAll(yaml, Logger.getLogger("test"));
    }

    @Test
    void clampsAndRepairsTheWhereAndFall() throws Exception {
        // Swapped radii, too many attempts, too high a fall, a tiny fall time, an invalid id and a
        // disabled type each get repaired or dropped.
        Map<String, DropType> types = read(String.join("\n",
                "drops:",
                "  Ring:",
                "    where: {center: '100, -200', min-radius: 500, max-radius: 200, attempts: 999}",
                "    fall: {height: 900, seconds: 0.0004}",
                "    protection-seconds: 20",
                "    lifetime-minutes: 0.25",
                "  'bad name!': {}",
                "  off: {enabled: false}"));
        // The id Ring becomes ring. 'bad name!' and the disabled off are both left out.
        assertEquals(List.of("ring"), List.copyOf(types.keySet()));
        DropType ring = types.get("ring");
        // A given centre turns off centring at spawn.
        assertFalse(ring.centreAtSpawn);
        // min 500 and max 200 are swapped into 200 and 500, and 999 attempts are cut to 200.
        assertEquals(List.of(100, -200, 200, 500, 200), List.of(ring.centreX, ring.centreZ,
                ring.minRadius, ring.maxRadius, ring.attempts));
        // A height of 900 is cut to 300.
        assertEquals(300.0, ring.fallHeight);
        // 0.0004 seconds is 0.4 ms and comes out as 0 ms.
        assertEquals(0, ring.fallMillis);
        // 0.25 minutes would be 15 000 ms, yet the reader yields 30 000.
        assertEquals(30_000, ring.lifetimeMillis);
        // With no loot key the table id is the type's own id.
        assertEquals("ring", ring.loot);
    }

    @Test
    void readsPointsInEveryForm() throws Exception {
        // 'world_nether 1 70 2' gives world and x y z, and '3 4' gives x and z only. The map {x:
        // -3.2, z: 5} reads x as -4, so it is floored rather than rounded. The four bare numbers
        // '1 2 3 4' are dropped.
        Map<String, DropType> types = read(String.join("\n",
                "drops:",
                "  spots:",
                "    where: {mode: points, points: ['world_nether 1 70 2', '3 4', {x: -3.2, z: 5}, '1 2 3 4']}",
                "  none:",
                "    where: {mode: POINTS, points: []}"));
        DropType spots = types.get("spots");
        assertEquals(DropType.Mode.POINTS, spots.mode);
        assertEquals(List.of(new DropType.Point("world_nether", 1, 70, 2), new DropType.Point(null, 3, null, 4),
                new DropType.Point(null, -4, null, 5)), spots.points);
        // Mode is read case-insensitively, and an empty point list falls back to RANDOM.
        assertEquals(DropType.Mode.RANDOM, types.get("none").mode);
    }

    @Test
    void readsTheSchedule() throws Exception {
        // every-minutes 0.01 is raised to 0.05, and 'noon' is not a time so only 9:30 stays. The
        // unknown zone falls back to the system default, and -2 players becomes 0. Warnings keep
        // only positive numbers, largest first.
        DropType.Schedule schedule = read(String.join("\n",
                "drops:",
                "  timed:",
                "    schedule: {every-minutes: 0.01, times: ['9:30', 'noon'], timezone: Nowhere/City,"
                        + " min-players: -2, warn-minutes: [1, 5, 0, x]}")).get("timed").schedule;
        assertEquals(0.05, schedule.everyMinutes());
        assertEquals(List.of(LocalTime.of(9, 30)), schedule.times());
        assertEquals(ZoneId.systemDefault(), schedule.zone());
        assertEquals(0, schedule.minPlayers());
        assertEquals(List.of(5.0, 1.0), schedule.warnMinutes());
    }

    @Test
    void nextTimeOfDayIsStrictlyAfterNow() {
        ZoneId utc = ZoneId.of("UTC");
        // The arguments are the interval, two UTC times of day, the minimum players and no
        // warnings, in the order the accessors above read them.
        DropType.Schedule schedule = new DropType.Schedule(0,
                List.of(LocalTime.of(9, 0), LocalTime.of(20, 0)), utc, 0, List.of());
        long at8 = ZonedDateTime.of(2026, 1, 1, 8, 0, 0, 0, utc).toInstant().toEpochMilli();
        long hour = 3_600_000;
        // From 08:00 the next time is 09:00, one hour on.
        assertEquals(at8 + hour, schedule.nextTimeOfDay(at8));
        // At exactly 20:00 that time is not taken, so the next is 09:00 the next day, 25 hours
        // after 08:00.
        assertEquals(at8 + 25 * hour, schedule.nextTimeOfDay(at8 + 12 * hour));
        // With no times of day there is never a next one, given as Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, new DropType.Schedule(1, List.of(), utc, 0, List.of()).nextTimeOfDay(at8));
    }
}
