/*
 * Stand-in for Paper 1.21's org.bukkit.Color: an immutable ARGB colour, as used for display glow
 * and text backgrounds.
 */
package org.bukkit;

/**
 * An immutable colour with alpha, red, green and blue parts of 0..255 each.
 */
public final class Color {

    /** Packed as 0xAARRGGBB. */
    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    /** An opaque colour from 0xRRGGBB; higher bits must be clear, as in the real API. */
    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) {
            throw new IllegalArgumentException("Extraneous data in: " + rgb);
        }
        return new Color(0xFF000000 | rgb);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        for (int part : new int[] {alpha, red, green, blue}) {
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("Colour part out of 0..255: " + part);
            }
        }
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color that && argb == that.argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }
}
