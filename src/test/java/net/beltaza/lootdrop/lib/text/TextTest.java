/*
 * Text.apply: %key% placeholders among other percent signs.
 */
package net.beltaza.lootdrop.lib.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Known keys are replaced; unknown %words% and lone % stay as written. */
class TextTest {

    @Test
    void replacesOnlyKnownKeys() {
        Map<String, String> values = Map.of("d", "1", "percent", "75", "name", "%d%");
        assertEquals("1d 75%", Text.apply("%d%d %percent%%", values));
        assertEquals("%nope% 1 and 50% of 1%", Text.apply("%nope% %d% and 50% of %d%%", values));
        assertEquals("%x1 100% %d%", Text.apply("%x%d% 100% %name%", values));
        assertEquals("%", Text.apply("%", values));
    }
}
