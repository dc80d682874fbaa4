/*
 * Formats a number of seconds using one of four configurable templates, chosen by the largest
 * non-zero unit. The constructor reads the templates once, and format splits the seconds into
 * days, hours, minutes and seconds and fills the placeholders through Text.apply.
 */
package net.beltaza.lootdrop;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.lootdrop.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Turns durations into text, picking the format of the largest non-zero unit.
 */
final class TimeText {

    private final String days;
    private final String hours;
    private final String minutes;
    private final String seconds;

    TimeText(ConfigurationSection section) {
        this.days = read(section, "days", "%d%d %h%h");
        this.hours = read(section, "hours", "%h%h %m%m");
        this.minutes = read(section, "minutes", "%m%m %s%s");
        this.seconds = read(section, "seconds", "%s%s");
    }

    private static String read(ConfigurationSection section, String key, String fallback) {
        // The fallback covers a null section, a missing key and a null value alike.
        String value = section == null ? null : section.getString(key, fallback);
        return value == null ? fallback : value;
    }

    String format(long totalSeconds) {
        // Negative input is treated as zero, which selects the seconds template.
        long clamped = Math.max(0, totalSeconds);
        // For example, 3725 seconds gives d 0, h 1, m 2, s 5, so the hours template is used.
        long d = clamped / 86400;
        long h = clamped % 86400 / 3600;
        long m = clamped % 3600 / 60;
        long s = clamped % 60;

        String format = d > 0 ? days : (h > 0 ? hours : (m > 0 ? minutes : seconds));

        // Both the single-letter values and the zero-padded two-letter ones are provided.
        Map<String, String> values = new HashMap<>(12);
        values.put("d", String.valueOf(d));
        values.put("h", String.valueOf(h));
        values.put("m", String.valueOf(m));
        values.put("s", String.valueOf(s));
        values.put("dd", pad(d));
        values.put("hh", pad(h));
        values.put("mm", pad(m));
        values.put("ss", pad(s));
        return Text.apply(format, values);
    }

    private static String pad(long value) {
        // Only values below 10 get a leading zero; days can exceed two digits and stay unpadded.
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
