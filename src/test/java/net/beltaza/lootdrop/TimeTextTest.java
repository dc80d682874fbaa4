/*
 * Tests the duration texts of time-format.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** TimeText.format picks the template of the largest unit and fills it. */
class TimeTextTest {

    @Test
    void picksTheLargestUnitsTemplate() {
        TimeText text = new TimeText(null);
        assertEquals("1d 1h", text.format(90061));
        assertEquals("1h 2m", text.format(3725));
        assertEquals("1m 0s", text.format(60));
        assertEquals("0s", text.format(-5));

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("hours", "%hh%:%mm%:%ss%");
        assertEquals("01:02:05", new TimeText(yaml).format(3725));
    }
}
