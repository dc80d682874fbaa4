/*
 * Turns a drop's look section into fixed, ready-to-use values, filling every missing key with a
 * default and clamping numbers into set ranges. A null section gives the full default look, the
 * same as an empty one. Problems in the config are logged with their path and replaced by a
 * fallback instead of failing, so read() always returns a usable Look.
 */
package net.beltaza.lootdrop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.lootdrop.lib.item.Items;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * The look of a drop as read from its config section: the crate, the
 * balloons, the string and the effect moments.
 */
final class Look {

    /** What happens to the crate after it has landed. */
    enum AfterLanding {
        STAY,
        RELEASE,
        POP
    }

    /**
     * One balloon item with its offset and size. y defaults to 3, and scale is kept between 0.1
     * and 4.
     */
    record Balloon(ItemStack item, float x, float y, float z, float scale) {
    }

    final ItemStack crate;
    final float crateScale;
    /**
     * Taken as written, without clamping, so it may be negative or zero.
     */
    final float spinDegreesPerSecond;
    final float sway;
    /**
     * Null when the colour is blank or unreadable, which means no glow.
     */
    final Color glow;
    final boolean shadow;
    final float viewRange;
    final List<Balloon> balloons;
    final ItemStack stringItem;
    final float stringThickness;
    final AfterLanding afterLanding;
    final boolean hologram;
    final float hologramHeight;
    final Effect trail;
    final Effect landing;
    final Effect open;
    final Effect vanish;

    private Look(ConfigurationSection look, String path, Logger log) {
        this.crate = item(look == null ? null : look.getConfigurationSection("crate"),
                path + ".crate", Material.CHEST, log);
        this.crateScale = clamp(look == null ? 1f : (float) look.getDouble("crate-scale", 1),
                0.25f, 3f);
        this.spinDegreesPerSecond = look == null ? 20f : (float) look.getDouble("spin", 20);
        this.sway = clamp(look == null ? 0.25f : (float) look.getDouble("sway", 0.25), 0f, 2f);
        this.glow = color(look == null ? "#FFD900" : look.getString("glow-color", "#FFD900"),
                path + ".glow-color", log);
        this.shadow = look == null || look.getBoolean("shadow", true);
        this.viewRange = clamp(look == null ? 2.5f : (float) look.getDouble("view-range", 2.5),
                0.1f, 10f);

        List<Balloon> balloons = new ArrayList<>();
        if (look != null) {
            int index = 0;
            // Each list entry is a plain map, so it is wrapped in a fresh section to use the same
            // item reader and typed getters. The index only serves the warning path.
            for (Map<?, ?> raw : look.getMapList("balloons")) {
                ConfigurationSection entry = new MemoryConfiguration().createSection("balloon", raw);
                ItemStack icon = item(entry, path + ".balloons[" + index + "]",
                        Material.RED_WOOL, log);
                balloons.add(new Balloon(icon,
                        (float) entry.getDouble("x", 0),
                        (float) entry.getDouble("y", 3),
                        (float) entry.getDouble("z", 0),
                        clamp((float) entry.getDouble("scale", 1), 0.1f, 4f)));
                index++;
            }
        }
        // Only the first 8 balloons are kept. copyOf then makes the stored list unmodifiable and
        // detached from the subList view.
        if (balloons.size() > 8) {
            log.warning(path + ".balloons: " + balloons.size() + " balloons - only the first 8 are used.");
            balloons = balloons.subList(0, 8);
        }
        this.balloons = List.copyOf(balloons);

        ConfigurationSection string = look == null ? null : look.getConfigurationSection("string");
        this.stringItem = item(string, path + ".string", Material.WHITE_WOOL, log);
        this.stringThickness = clamp(string == null ? 0.04f : (float) string.getDouble("thickness", 0.04), 0f, 0.5f);

        String after = look == null ? "release" : look.getString("after-landing", "release");
        AfterLanding parsedAfter;
        try {
            // Case and surrounding spaces are ignored, so ' Pop ' reads as POP; anything else
            // falls back to RELEASE.
            parsedAfter = AfterLanding.valueOf(after.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warning(path + ".after-landing '" + after + "' is not stay, release or pop - using release.");
            parsedAfter = AfterLanding.RELEASE;
        }
        this.afterLanding = parsedAfter;
        this.hologram = look == null || look.getBoolean("hologram", true);
        this.hologramHeight = clamp(look == null ? 0.4f : (float) look.getDouble("hologram-height", 0.4),
                0f, 5f);

        // A missing effects section, or a missing moment inside it, gives Effect.NONE for that
        // moment.
        ConfigurationSection effects = look == null ? null : look.getConfigurationSection("effects");
        this.trail = Effect.read(effects == null ? null : effects.getConfigurationSection("trail"),
                path + ".effects.trail", log);
        this.landing = Effect.read(effects == null ? null : effects.getConfigurationSection("landing"),
                path + ".effects.landing", log);
        this.open = Effect.read(effects == null ? null : effects.getConfigurationSection("open"),
                path + ".effects.open", log);
        this.vanish = Effect.read(effects == null ? null : effects.getConfigurationSection("vanish"),
                path + ".effects.vanish", log);
    }

    static Look read(ConfigurationSection look, String path, Logger log) {
        return new Look(look, path, log);
    }

    /** The item set in the section, or the fallback if none or an invalid one is set. */
    private static ItemStack item(ConfigurationSection section, String path, Material fallback, Logger log) {
        if (section == null || !section.isSet("material")) {
            // no material set - the default, no warning needed
            return new ItemStack(fallback);
        }
        // Only a material that is set but cannot be read causes a warning. The result is always a
        // single item, because the amount is reset to 1.
        ItemStack item = Items.read(section, log, Map.of());
        if (item == null) {
            log.warning(path + ": using " + fallback + " instead.");
            return new ItemStack(fallback);
        }
        item.setAmount(1);
        return item;
    }

    private static Color color(String value, String path, Logger log) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // The leading # is optional. The mask keeps the low 24 bits, so #FFD900 becomes red 255,
        // green 217, blue 0.
        String hex = value.trim().startsWith("#") ? value.trim().substring(1) : value.trim();
        try {
            return Color.fromRGB(Integer.parseInt(hex, 16) & 0xFFFFFF);
        } catch (NumberFormatException e) {
            log.warning(path + " '" + value + "' is not a colour like #FFD900 - no glow.");
            return null;
        }
    }

    private static float clamp(float value, float min, float max) {
        // NaN and infinities map to min, because Math.max and Math.min would pass NaN straight
        // through.
        if (!Float.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
