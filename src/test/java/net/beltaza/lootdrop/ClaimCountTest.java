/*
 * Job 12: claim counts in the storage file, across quits and restarts, and unreadable stored counts.
 */
package net.beltaza.lootdrop;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** %sklootdrop_claimed% read on join, raised on claim, kept in claims.yml. */
class ClaimCountTest {

    /**
     * Checks that the player's %sklootdrop_claimed% placeholder, run through the papi console
     * command, replies with exactly this count.
     */
    private static void claimed(Stage stage, String player, String count) throws InterruptedException {
        stage.poll("papi " + player + " %sklootdrop_claimed%", "papi: " + count + "\n");
    }

    @Test
    void keepsCountsAcrossQuitAndRestart(@TempDir Path dir) throws Exception {
        try (Stage stage = new Stage(dir)) {
            stage.run("join Alex", "lootdrop start quick");
            claimed(stage, "Alex", "0");
            stage.claim("Alex");
            claimed(stage, "Alex", "1");
            // A quit and rejoin within the same run must keep the count.
            stage.run("quit Alex", "join Alex");
            claimed(stage, "Alex", "1");
        }
        // A second Stage on the same folder acts as a server restart, so the count of 1 can only
        // come from claims.yml written by the first.
        try (Stage stage = new Stage(dir)) {
            stage.run("join Alex");
            claimed(stage, "Alex", "1");
        }
    }

    @Test
    void unreadableCountsAreZero(@TempDir Path dir) throws Exception {
        StringBuilder yml = new StringBuilder("lootdrop-claims:\n");
        // "abc" is not a number, and "' 7 '" is a quoted number with spaces around it. '-3' is
        // negative and '99999999999' is past the int range. Only Cy's entry reads back as a count.
        String[][] stored = {{"Bo", "abc"}, {"Cy", "' 7 '"}, {"Di", "'-3'"}, {"Ed", "'99999999999'"}};
        for (String[] entry : stored) {
            // Entries are keyed by the offline-mode UUID Bukkit derives from "OfflinePlayer:" plus
            // the name, so each joining test player finds its own entry.
            yml.append("  ").append(UUID.nameUUIDFromBytes(("OfflinePlayer:" + entry[0]).getBytes(StandardCharsets.UTF_8)))
                    .append(": {claimed: ").append(entry[1]).append("}\n");
        }
        // The folder is created and the file written before the Stage starts, so the plug-in reads
        // these counts when it enables.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/SKLootDrop")).resolve("claims.yml"), yml);
        try (Stage stage = new Stage(dir)) {
            stage.run("join Bo", "join Cy", "join Di", "join Ed");
            claimed(stage, "Cy", "7");
            claimed(stage, "Bo", "0");
            claimed(stage, "Di", "0");
            claimed(stage, "Ed", "0");
        }
    }
}
