/*
 * Job 9: tab completion of /lootdrop as a player or the console types it.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Subcommands by permission, drop ids, here and ~ for players only, stop ids with all first. */
class TabCompleteTest {

    @Test
    void completesWhatTheSenderMayUse(@TempDir Path dir) throws Exception {
        try (Stage stage = new Stage(dir)) {
            stage.run("join Alex op", "join Bo");
            // An op is offered all four subcommands in this order, while Bo, without rights, gets
            // only list.
            assertEquals("Completions: list, start, stop, reload", stage.reply("tab Alex lootdrop ", "Completions: "));
            assertEquals("Completions: list", stage.reply("tab Bo lootdrop ", "Completions: "));
            // Matching ignores case, so "RE" still finds reload.
            assertEquals("Completions: reload", stage.reply("tab Alex lootdrop RE", "Completions: "));
            assertEquals("Completions: quick", stage.reply("tab Alex lootdrop start q", "Completions: "));
            // Without the right to start, Bo is offered no drop ids.
            assertEquals("Completions: (none)", stage.reply("tab Bo lootdrop start ", "Completions: "));
            // After a drop id a player gets "here" and "~" as location hints.
            assertEquals("Completions: here, ~", stage.reply("tab Alex lootdrop start quick ", "Completions: "));
            // The console is called directly with a null command. It gets an empty list where a
            // player would get "here" and "~".
            assertEquals(List.of(), stage.plugin.onTabComplete(stage.server.getConsoleSender(), null, "lootdrop",
                    new String[] {"start", "quick", ""}));
            // With nothing running, stop offers only "all". Once drop #1 runs, its number follows,
            // and the typed "1" narrows the list to it.
            assertEquals("Completions: all", stage.reply("tab Alex lootdrop stop ", "Completions: "));
            stage.run("lootdrop start quick");
            stage.await("Started Quick (#1)", 5);
            assertEquals("Completions: all, 1", stage.reply("tab Alex lootdrop stop ", "Completions: "));
            assertEquals("Completions: 1", stage.reply("tab Alex lootdrop stop 1", "Completions: "));
            // Stop ids are hidden from Bo too.
            assertEquals("Completions: (none)", stage.reply("tab Bo lootdrop stop ", "Completions: "));
        }
    }
}
