/*
 * Starts the plug-in on the stand-in server in a fresh folder for one test, with its own small
 * drops.yml and loot.yml where given, and drives it through console lines as a person would.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.beltaza.lootdrop.standin.StandInServer;

import org.bukkit.Bukkit;

/**
 * One running stand-in server with the plug-in enabled.
 */
final class Stage implements AutoCloseable {

    /** A drop that falls in one second, stays sealed for one, and goes 11 seconds after landing. */
    static final String QUICK = String.join("\n",
            "drops:",
            "  quick:",
            "    name: Quick",
            "    where: {mode: points, points: ['5 5']}",
            "    fall: {height: 5, seconds: 1}",
            "    protection-seconds: 1",
            "    lifetime-minutes: 0");

    /** Its table: three diamonds, money, a console command and a description line. */
    static final String LOOT = String.join("\n",
            "tables:",
            "  quick:",
            "    entries:",
            "      gems:",
            "        always: true",
            "        items: [{material: DIAMOND, amount: 3}]",
            "        money: 25",
            "        commands: ['give %player% bread 2']",
            "        description: ['&7Two loaves']");

    final StandInServer server;
    final LootDropPlugin plugin;

    /** Starts with the given drops.yml and loot.yml; null leaves the bundled default. */
    Stage(Path dir, String drops, String loot) throws IOException {
        Path folder = Files.createDirectories(dir.resolve("plugins/SKLootDrop"));
        if (drops != null) {
            Files.writeString(folder.resolve("drops.yml"), drops);
        }
        if (loot != null) {
            Files.writeString(folder.resolve("loot.yml"), loot);
        }
        server = new StandInServer(dir.toFile());
        plugin = (LootDropPlugin) server.load(LootDropPlugin.class);
    }

    /** Starts with the quick drop. */
    Stage(Path dir) throws IOException {
        this(dir, QUICK, LOOT);
    }

    /** Runs console lines and gives what they printed, one line each. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            for (String printed : server.console(line)) {
                out.append(printed).append('\n');
            }
        }
        return out.toString();
    }

    /** Waits until a line holding the text is printed, and gives that line. */
    String await(String text, double seconds) throws InterruptedException {
        return after(0, text, seconds);
    }

    /** Waits until a line holding the text is printed after the first lines of the output. */
    String after(int from, String text, double seconds) throws InterruptedException {
        long until = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            List<String> all = server.output();
            for (String line : all.subList(Math.min(from, all.size()), all.size())) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < until);
        return fail("Not printed within " + seconds + " s after line " + from + ": " + text);
    }

    /** Runs the console line until what it prints holds the text, and gives that output. */
    String poll(String line, String text) throws InterruptedException {
        String out = "";
        for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            out = run(line);
            if (out.contains(text)) {
                return out;
            }
        }
        return fail("'" + line + "' never printed " + text + ", last:\n" + out);
    }

    /** The output printed since the mark. */
    String since(int from) {
        List<String> all = server.output();
        return String.join("\n", all.subList(Math.min(from, all.size()), all.size()));
    }

    /** The id of the first entity whose line in the entities list holds every part. */
    String entity(String... parts) {
        for (String line : run("entities").split("\n")) {
            if (Stream.of(parts).allMatch(line::contains)) {
                return line.substring(1, line.indexOf(' '));
            }
        }
        return fail("No entity with " + List.of(parts));
    }

    /** Runs the work on the server's main thread and gives its result. */
    <T> T onMain(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                result.complete(work.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(5, TimeUnit.SECONDS);
    }

    /** Runs a console line and gives the first line it printed that starts with the prefix, or "". */
    String reply(String line, String prefix) {
        return run(line).lines().filter(printed -> printed.startsWith(prefix)).findFirst().orElse("");
    }

    /** Waits until the newest drop is open, then has the player hit its crate; gives what that printed. */
    String claim(String player) throws InterruptedException {
        for (long until = System.currentTimeMillis() + 5000; !plugin.placeholder(null, "state").contains("open"); Thread.sleep(50)) {
            if (System.currentTimeMillis() > until) {
                fail("No drop opened within 5 s");
            }
        }
        Matcher crate = Pattern.compile("#(\\d+) interaction").matcher(run("entities"));
        return crate.find() ? run("hit " + player + " " + crate.group(1)) : fail("No crate to hit");
    }

    @Override
    public void close() {
        server.stop();
    }
}
