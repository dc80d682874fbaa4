/*
 * Stand-in for Paper 1.21's org.bukkit.Material: only the block and item types the plug-in's
 * default files and the stand-in world use, each with its real item, solid and stack-size facts.
 */
package org.bukkit;

import java.util.Locale;

/**
 * A block or item type, keyed {@code minecraft:<lower-case name>}.
 */
public enum Material implements Keyed {
    // Air: AIR has an item form (the empty hand) and a stack size of 0, as in the real enum.
    AIR(0, true, false),
    CAVE_AIR(0, false, false),
    VOID_AIR(0, false, false),
    // Ground blocks.
    STONE,
    GRASS_BLOCK,
    DIRT,
    BEDROCK,
    WATER(64, false, false),
    LAVA(64, false, false),
    OAK_LEAVES,
    OAK_LOG,
    NETHERRACK,
    // Placeable item blocks.
    CHEST,
    ENDER_CHEST,
    RED_WOOL,
    WHITE_WOOL,
    YELLOW_WOOL,
    BLUE_WOOL,
    BARRIER,
    GRAY_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE,
    // Plain items, none of them solid.
    GOLD_INGOT(64, true, false),
    IRON_INGOT(64, true, false),
    DIAMOND(64, true, false),
    EMERALD(64, true, false),
    PAPER(64, true, false),
    BOOK(64, true, false),
    CLOCK(64, true, false),
    COMPASS(64, true, false),
    ARROW(64, true, false),
    BREAD(64, true, false),
    GOLDEN_APPLE(64, true, false),
    EXPERIENCE_BOTTLE(64, true, false),
    DIAMOND_SWORD(1, true, false),
    ENDER_PEARL(16, true, false);

    private final int maxStack;
    private final boolean item;
    private final boolean solid;
    private final NamespacedKey key;

    /** A solid block that is also an item stacking to 64. */
    Material() {
        this(64, true, true);
    }

    Material(int maxStack, boolean item, boolean solid) {
        this.maxStack = maxStack;
        this.item = item;
        this.solid = solid;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isSolid() {
        return solid;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /**
     * Looks a material up the way the real method does: a lower-case {@code minecraft:} prefix is
     * dropped, then the name is upper-cased, runs of white space become '_' and other non-word
     * characters are removed. Null when nothing matches.
     */
    public static Material matchMaterial(String name) {
        String filtered = name.startsWith(NamespacedKey.MINECRAFT + ":")
                ? name.substring(NamespacedKey.MINECRAFT.length() + 1) : name;
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
