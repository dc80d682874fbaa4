/*
 * Job 10 and Timetable.tick: scheduled drops start by themselves, warn first and skip without players.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A drop on a timer, run by the plug-in's ticker and by Timetable.tick with chosen times. */
class ScheduleTest {

    /**
     * The four-space indent puts schedule inside the quick drop's block of Stage.QUICK.
     */
    private static String timed(String schedule) {
        return Stage.QUICK + "\n    schedule: " + schedule;
    }

    @Test
    void startsByItselfOnceEnoughPlayersAreOnline(@TempDir Path dir) throws Exception {
        // 0.05 minutes is 3 seconds between drops, and the warning comes 0.02 minutes, 1.2
        // seconds, ahead. A single player is enough to start.
        try (Stage stage = new Stage(dir, timed("{every-minutes: 0.05, warn-minutes: [0.02], min-players: 1}"), Stage.LOOT)) {
            // The first slot comes while nobody is online, so it must be skipped with the player
            // count in the log.
            stage.await("Scheduled drop 'quick' skipped: 0 player(s) online, 1 needed.", 5);
            stage.run("join Alex");
            String warning = stage.await("Alex chat: [LootDrop] Quick falls in ", 4);
            stage.await("Scheduled drop 'quick' starts now.", 3);
            stage.await("Alex chat: [LootDrop] Quick is falling near 5 5", 3);
            String log = String.join("\n", stage.server.output());
            // Nothing before Alex joined may contain a warning, so skipped slots send no "falls
            // in" text.
            assertFalse(log.substring(0, log.indexOf("Alex joined")).contains("falls in"), log);
            assertTrue(log.indexOf(warning) < log.indexOf("starts now"), log);
        }
    }

    @Test
    void tickStartsSkipsAndWarnsOnce(@TempDir Path dir) throws Exception {
        // Drops every 10 minutes, warned 2 and 1 minutes ahead. The times are passed in by hand,
        // so the real clock plays no part.
        try (Stage stage = new Stage(dir, timed("{every-minutes: 10, warn-minutes: [2, 1], min-players: 1}"), Stage.LOOT)) {
            Timetable table = stage.plugin.timetable();
            long min = 60_000;
            long due = table.next("quick");
            // This warning time falls while nobody is online.
            tick(stage, due - 2 * min);
            // At due + 11 min both due and due + 10 min have passed. The slot is skipped for lack
            // of players, and the next one becomes due + 20 min, not a catch-up at due + 10.
            tick(stage, due + 11 * min);
            assertTrue(String.join("\n", stage.server.output()).contains("skipped: 0 player(s) online"));
            assertEquals(due + 20 * min, table.next("quick"));
            stage.run("join Alex");
            // Relative to the next slot at due + 20 min, 18 min and 19 min are its 2 and 1 minute
            // warnings. The extra ticks 6 s and 30 s later fall inside the same windows and must
            // not repeat a warning.
            for (long at : new long[] {18 * min, 18 * min + 6000, 19 * min, 19 * min + 30_000}) {
                tick(stage, due + at);
            }
            String log = String.join("\n", stage.server.output());
            assertEquals(2, log.split("\\[SKLootDrop] Quick falls in", -1).length - 1, log);
            assertTrue(log.contains("Quick falls in 2m 0s!") && log.contains("Quick falls in 1m 0s!"), log);
            assertFalse(log.contains("starts now"), log);
            // Only a tick at the slot itself starts the drop, after which the next slot moves on
            // by one period to due + 30 min.
            tick(stage, due + 20 * min);
            stage.await("Scheduled drop 'quick' starts now.", 1);
            stage.await("Quick is falling near", 5);
            assertEquals(due + 30 * min, table.next("quick"));
        }
    }

    /**
     * The tick runs through onMain, so it runs on the plug-in's main thread like its own ticker;
     * the call returns only once that run has finished, or fails after 5 seconds.
     */
    private static void tick(Stage stage, long now) throws Exception {
        stage.onMain(() -> {
            stage.plugin.timetable().tick(now);
            return null;
        });
    }
}
