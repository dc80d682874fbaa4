/*
 * Job 5: a drop started from the console spawns, is announced, falls, lands sealed, opens and
 * expires; each refusal gets its message; the coordinates of the start command.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /lootdrop start: a drop's whole life, the refusals and where the given coordinates put it. */
class StartTest {

    @Test
    void dropFallsLandsSealedOpensAndExpires(@TempDir Path dir) throws Exception {
        // Doubling protection to 2 seconds gives a countdown of more than one step, and the red
        // wool balloon should show up in the entity list.
        String drops = Stage.QUICK.replace("protection-seconds: 1", "protection-seconds: 2")
                + "\n    look: {balloons: [{material: RED_WOOL}]}";
        try (Stage stage = new Stage(dir, drops, Stage.LOOT)) {
            // run returns only what printed at once. The search for a spot reports right away, and
            // the start itself is awaited below.
            assertTrue(stage.run("join Alex", "lootdrop start quick").contains("Looking for a spot for Quick..."));
            stage.await("[LootDrop] Started Quick (#1) at 5 64 5 in world.", 5);
            String rig = stage.run("entities");
            // While falling, the rig already holds the chest and wool item displays.
            assertTrue(rig.contains("item CHEST") && rig.contains("item RED_WOOL") && rig.contains("item WHITE_WOOL"), rig);
            // The chest's 0.50 lift and the interaction entity appear only after landing, as
            // checked at the next entity list. Their absence here shows the drop has not landed
            // yet.
            assertFalse(rig.contains("item CHEST translation 0.00 0.50 0.00") || rig.contains("interaction"), rig);
            stage.await("Alex chat: [LootDrop] Quick is falling near 5 5 in world!", 3);
            stage.await("Alex title: Quick / falling near 5 5", 3);
            // The announcement must come before any landing message.
            assertFalse(String.join("\n", stage.server.output()).contains("landed"));

            // The 1 second fall ends at the ground, y 64, and the opening time comes from
            // protection-seconds, 2s here.
            stage.await("Alex chat: [LootDrop] Quick landed at 5 64 5 - it opens in 2s.", 5);
            rig = stage.run("entities");
            assertTrue(rig.contains("item CHEST translation 0.00 0.50 0.00"), rig);
            assertTrue(rig.contains("interaction world 5.50 64.00 5.50"), rig);
            // The text display stands 1.4 above the landing height, at 65.40 over 64, and shows
            // the sealed countdown.
            assertTrue(rig.contains("text_display world 5.50 65.40 5.50 tags [sklootdrop] text \"Quick | Opens in 2s\""), rig);
            stage.await("Alex actionbar: Quick opens in 1s", 3);
            stage.await("Alex chat: [LootDrop] Quick at 5 64 5 is open - first come, first served!", 3);
            rig = stage.run("entities");
            // Once open, the text switches to the claim hint and a countdown to removal.
            assertTrue(rig.contains("text \"Quick | Hit or right-click to claim | Gone in 1"), rig);
            // Nobody claims, so after the drop's lifetime it vanishes. The 13 seconds allow for
            // the time it stays after landing.
            stage.await("Alex chat: [LootDrop] Quick at 5 64 5 vanished unclaimed.", 13);
            // The entities may be removed a little after the message, so the list is polled until
            // it is empty.
            stage.poll("entities", "No entities.");
        }
    }

    @Test
    void refusalsEachGetTheirMessage(@TempDir Path dir) throws Exception {
        // The text block's shared indent is stripped down to two spaces. This puts lost and ring
        // beside quick under drops.
        String drops = Stage.QUICK + """

                  lost: {name: Lost, loot: gone}
                  ring: {name: Ring, loot: quick, where: {center: '0 0', min-radius: 1200, max-radius: 1300, attempts: 2}}
                """;
        try (Stage stage = new Stage(dir, drops, Stage.LOOT)) {
            assertTrue(stage.run("lootdrop start nope").contains("No drop called 'nope'. Drops: "));
            assertTrue(stage.run("lootdrop start lost").contains("Lost uses the loot table 'gone', which loot.yml lacks."));
            // Each refusal comes back at once in the command's own output.
            assertTrue(stage.run("lootdrop start quick 5 5 nowhere").contains("The world 'nowhere' is not loaded - Quick not started."));
            assertTrue(stage.run("lootdrop start quick 5 5 world_nether").contains("Quick cannot fall in world_nether, it has no open sky."));
            assertTrue(stage.run("lootdrop start ring").contains("No free spot for Ring after 2 tries."));
            assertTrue(stage.run("lootdrop start quick here").contains("Only a player can use 'here' - give coordinates instead."));
            // Water is set at y 63, the block that drops at these coordinates would otherwise land
            // on at 64. The missing-ground refusal prints only later, so it is awaited.
            stage.run("setblock 300 63 300 WATER", "lootdrop start quick 300 300");
            stage.await("No ground at 300 300 for Quick.", 5);

            stage.run("lootdrop start quick");
            stage.await("Started Quick (#1)", 5);
            // Quick has a single point, and the running drop #1 holds it. A start without
            // coordinates therefore finds no usable point.
            assertTrue(stage.run("lootdrop start quick").contains("None of the 1 points of Quick is usable."));
            // Given coordinates bypass the point list, so #2 and #3 start. A fourth start is
            // refused by the running-drops limit named in the message.
            stage.run("lootdrop start quick 100 100", "lootdrop start quick 200 200");
            stage.await("Started Quick (#3)", 5);
            assertTrue(stage.run("lootdrop start quick 0 300").contains("3 drops are running already - Quick not started."));
        }
    }

    @Test
    void coordinatesPlaceTheDropOrGiveUsage(@TempDir Path dir) throws Exception {
        // settings.yml is written before the server starts, with max-active-drops at 0. The seven
        // starts below are then not refused the way the fourth start was above.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/SKLootDrop")).resolve("settings.yml"), "max-active-drops: 0\n");
        try (Stage stage = new Stage(dir)) {
            // Alex stands at 20.7 70 -30.2. Each case lists the typed arguments and the block the
            // drop must start at.
            stage.run("join Alex op", "tp Alex 20.7 70 -30.2");
            // Coordinates are floored, so -30.2 gives -31 and -3.5 gives -4. Two numbers take the
            // ground height 64, a third number or "here" keeps that height, and "~ ~ world" from
            // the nether uses Alex's x and z, 0 0, in world.
            String[][] cases = {{"~ ~ ~", "20 70 -31"}, {"~ ~", "20 64 -31"}, {"here", "20 70 -31"},
                {"-3.5 2.9", "-4 64 2"}, {"10 80 10", "10 80 10"}, {"40 40 world", "40 64 40"},
                {"~ ~ world", "0 64 0"}};
            for (int i = 0; i < cases.length; i++) {
                // From case 5 on Alex is in the nether, so those starts only work because world is
                // named.
                if (i == 5) {
                    stage.run("tp Alex 0 64 0 world_nether");
                }
                stage.run("as Alex lootdrop start quick " + cases[i][0]);
                // Each case starts one more drop, so case i is drop #(i + 1).
                stage.await("Alex chat: [LootDrop] Started Quick (#" + (i + 1) + ") at " + cases[i][1] + " in world.", 5);
            }
            // Without a world name, a start from the nether is refused because the nether has no
            // open sky.
            stage.run("as Alex lootdrop start quick ~ ~");
            stage.await("Alex chat: [LootDrop] Quick cannot fall in world_nether", 5);
            // Each malformed argument list, whether the world comes first or in the middle, there
            // are too many words or only one number, gets the player usage.
            for (String bad : new String[] {"world 5 5", "5 world 5", "5 5 world nether", "1 2 3 4", "5"}) {
                assertTrue(stage.run("as Alex lootdrop start quick " + bad).contains("Alex chat: [LootDrop] /lootdrop start <drop>"), bad);
            }
            // The console cannot use ~, and gets the console usage instead.
            assertTrue(stage.run("lootdrop start quick ~ ~").contains("[LootDrop] Console: /lootdrop list"));
        }
    }
}
