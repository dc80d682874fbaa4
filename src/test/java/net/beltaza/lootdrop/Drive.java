/*
 * Helpers for the tests that drive drops and menus: entity ids from the entities list, and waits
 * for what a console line or the server prints later.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.stream.Stream;

/** Looks up entity ids and waits for output. */
final class Drive {

    private Drive() {
    }

    /** The id of the first entity whose line in the entities list holds every part. */
    static String entity(Stage stage, String... parts) {
        for (String line : stage.run("entities").split("\n")) {
            if (Stream.of(parts).allMatch(line::contains)) {
                return line.substring(1, line.indexOf(' '));
            }
        }
        return fail("No entity with " + List.of(parts));
    }

    /** Waits until a line holding the text is printed after the first lines of the output. */
    static String after(Stage stage, int from, String text) throws InterruptedException {
        for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            List<String> all = stage.server.output();
            for (String line : all.subList(Math.min(from, all.size()), all.size())) {
                if (line.contains(text)) {
                    return line;
                }
            }
        }
        return fail("Not printed after line " + from + ": " + text);
    }

    /** Runs the console line until what it prints holds the text, and gives that output. */
    static String poll(Stage stage, String line, String text) throws InterruptedException {
        String out = "";
        for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            out = stage.run(line);
            if (out.contains(text)) {
                return out;
            }
        }
        return fail("'" + line + "' never printed " + text + ", last:\n" + out);
    }

    /** The output printed since the mark. */
    static String since(Stage stage, int from) {
        List<String> all = stage.server.output();
        return String.join("\n", all.subList(Math.min(from, all.size()), all.size()));
    }
}
