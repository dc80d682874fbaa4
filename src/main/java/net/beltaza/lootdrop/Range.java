/*
 * Parses amount settings, either numbers or text like "50-500", into an immutable min-max range
 * and rolls values from it. parse clamps negatives to zero and returns the caller's fallback for
 * anything unreadable, so callers never get an exception. roll draws from the given Random only
 * when min and max differ. text and toString render the range back in the same notation.
 */
package net.beltaza.lootdrop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Random;

/**
 * A fixed amount or a min-max range (e.g. {@code 50-500}).
 *
 * <p>Ranges of whole numbers roll whole numbers; other ranges roll to two
 * decimals, rounded down.
 */
record Range(double min, double max, boolean whole) {

    static final Range ZERO = new Range(0, 0, true);
    static final Range ONE = new Range(1, 1, true);

    static Range parse(Object raw, Range fallback) {
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Number number) {
            // Negative numbers become 0, and NaN or an infinity gets the fallback.
            double value = Math.max(0, number.doubleValue());
            return Double.isFinite(value) ? new Range(value, value, isWhole(value)) : fallback;
        }
        // Thousands separators and a dollar sign are stripped before parsing.
        String text = raw.toString().trim().replace(",", "").replace("$", "");
        if (text.isEmpty()) {
            return fallback;
        }
        // Start at 1 so a leading sign is left to parseDouble instead of being
        // mistaken for the hyphen of a range.
        int dash = text.indexOf('-', 1);
        try {
            if (dash < 0) {
                double value = Math.max(0, Double.parseDouble(text));
                return Double.isFinite(value) ? new Range(value, value, isWhole(value)) : fallback;
            }
            double low = Math.max(0, Double.parseDouble(text.substring(0, dash).trim()));
            double high = Math.max(0, Double.parseDouble(text.substring(dash + 1).trim()));
            // NaN and infinity slip straight through Math.max.
            if (!Double.isFinite(low) || !Double.isFinite(high)) {
                return fallback;
            }
            // Reversed bounds are swapped, so "500-50" reads as 50-500. The range counts as whole
            // only if both ends are whole.
            return new Range(Math.min(low, high), Math.max(low, high), isWhole(low) && isWhole(high));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isWhole(double value) {
        // Only values well inside the long range count as whole, so the long casts stay exact.
        return value == Math.rint(value) && (Math.abs(value) < 1.0E15);
    }

    boolean fixed() {
        return min == max;
    }

    boolean positive() {
        return max > 0;
    }

    /** One roll, inclusive on both ends, two decimals on a fractional range. */
    double roll(Random rng) {
        if (fixed()) {
            // A fixed range returns without touching rng, so it consumes no random number.
            return min;
        }
        if (whole) {
            long low = (long) min;
            long high = (long) max;
            // For 2-5, high - low + 1 = 4, and low + floor(u * 4) is one of 2, 3, 4 or 5.
            return low + (long) Math.floor(rng.nextDouble() * (high - low + 1));
        }
        BigDecimal rolled = BigDecimal.valueOf(min + rng.nextDouble() * (max - min));
        // RoundingMode.DOWN truncates: 1.5 + 0.4567 = 1.9567 gives 1.95.
        return rolled.setScale(2, RoundingMode.DOWN).doubleValue();
    }

    int rollInt(Random rng) {
        // Math.round rounds halves up, so 2.5 gives 3. The result is clamped to
        // 0..Integer.MAX_VALUE before the int cast.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.round(roll(rng))));
    }

    /** How the range reads back: {@code 50000} or {@code 500-1500}. */
    String text() {
        return fixed() ? number(min) : number(min) + "-" + number(max);
    }

    private static String number(double value) {
        // Whole values print without a decimal point. Others drop trailing zeros and print in
        // plain notation, so 1.50 prints as 1.5.
        return isWhole(value) ? String.valueOf((long) value)
                : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    @Override
    public String toString() {
        return text().toLowerCase(Locale.ROOT);
    }
}
