/*
 * Tests how loot.yml amounts are read into ranges and rolled.
 */
package net.beltaza.lootdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** Range.parse and roll. */
class RangeTest {

    /** A Random whose nextDouble always gives the same value. */
    static Random fixed(double value) {
        // Only nextDouble is overridden, so rolls are fixed only where Range draws through
        // nextDouble; any other method of this Random still gives real random values.
        return new Random() {
            @Override
            public double nextDouble() {
                return value;
            }
        };
    }

    @Test
    void parsesNumbersRangesAndBadInput() {
        // Whole-number inputs are expected to carry a true third argument; negative input, whether
        // a number or the text "-4", is clamped to 0 rather than read as a range.
        assertEquals(new Range(3, 3, true), Range.parse(3, Range.ONE));
        assertEquals(new Range(0, 0, true), Range.parse(-4, Range.ONE));
        assertEquals(new Range(0, 0, true), Range.parse("-4", Range.ONE));
        // Reversed bounds come back ordered, so "500-50" equals 50 to 500. A dollar sign and
        // thousands commas are ignored.
        assertEquals(new Range(50, 500, true), Range.parse("500-50", Range.ONE));
        assertEquals(new Range(1000, 1000, true), Range.parse("$1,000", Range.ONE));
        assertEquals(new Range(1.5, 2, false), Range.parse("1.5 - 2", Range.ONE));
        // assertSame checks that unreadable text, null and NaN return the very fallback object
        // passed in.
        assertSame(Range.ZERO, Range.parse("lots", Range.ZERO));
        assertSame(Range.ONE, Range.parse(null, Range.ONE));
        assertSame(Range.ONE, Range.parse(Double.NaN, Range.ONE));
        // text() keeps the range form and drops the trailing zero, so 1.50 prints as "1.5".
        assertEquals("50-500", Range.parse("50-500", Range.ONE).text());
        assertEquals("1.5", Range.parse(1.50, Range.ONE).text());
    }

    @Test
    void rollsStayInsideTheBounds() {
        Range whole = new Range(2, 5, true);
        // The lowest draw 0.0 gives the lower bound 2, and 0.9999 must still give 5, so a whole
        // range can reach its upper end.
        assertEquals(2, whole.roll(fixed(0.0)));
        assertEquals(5, whole.roll(fixed(0.9999)));
        // 1.5 plus 0.4567 of the 1.0 span is 1.9567. The expected 1.95 means two decimals are kept
        // by cutting, not by rounding to 1.96.
        assertEquals(1.95, new Range(1.5, 2.5, false).roll(fixed(0.4567)));
        // A range fixed at 2.5 still gives 3 through rollInt.
        assertEquals(3, new Range(2.5, 2.5, false).rollInt(fixed(0.1)));
    }
}
