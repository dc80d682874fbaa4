/*
 * Reads a particle burst and a sound from a config section and plays them at a location. read()
 * resolves and checks the particle once, so play() only has to test for null and zero. Negative
 * count, spread and speed are raised to 0, while volume and pitch are taken as written.
 */
package net.beltaza.lootdrop;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One effect moment: the particle burst and the sound.
 *
 * <p>
 * Particles that need extra data like a colour or a block type are skipped,
 * because the config gives them none.
 */
record Effect(
        Particle particle,
        int count,
        double spread,
        double speed,
        String sound,
        float volume,
        float pitch) {

    /**
     * Holds no particle and an empty sound, so play() draws and plays nothing.
     */
    static final Effect NONE = new Effect(null, 0, 0, 0, "", 1f, 1f);

    static Effect read(ConfigurationSection section, String path, Logger log) {
        if (section == null) {
            return NONE;
        }
        String name = section.getString("particle", "");
        // A blank or missing particle name means no particles and logs no warning.
        Particle particle = name == null || name.isBlank() ? null : particle(name.trim(), path, log);
        String sound = section.getString("sound", "");
        return new Effect(particle,
                Math.max(0, section.getInt("count", 10)),
                Math.max(0, section.getDouble("spread", 0.3)),
                Math.max(0, section.getDouble("speed", 0)),
                sound == null ? "" : sound.trim(),
                (float) section.getDouble("volume", 1),
                (float) section.getDouble("pitch", 1));
    }

    private static Particle particle(String name, String path, Logger log) {
        Particle particle;
        try {
            String key = name.toLowerCase(Locale.ROOT);
            // Names without a namespace are looked up under minecraft, so flame and
            // minecraft:flame find the same entry; case is ignored.
            NamespacedKey namespaced = key.contains(":") ? NamespacedKey.fromString(key)
                    : NamespacedKey.minecraft(key);
            particle = namespaced == null ? null : Registry.PARTICLE_TYPE.get(namespaced);
        } catch (RuntimeException e) {
            particle = null;
        }
        if (particle == null) {
            log.warning(path + ": unknown particle '" + name + "' - no particles there.");
            return null;
        }
        // Only particles whose data type is Void can be spawned without a data object, and this
        // record never carries one.
        if (particle.getDataType() != Void.class) {
            log.warning(path + ": the particle '" + name
                    + "' needs extra data (a colour or a block) and cannot be used here"
                    + " - no particles there.");
            return null;
        }
        return particle;
    }

    /** Draws the burst and plays the sound at the location. */
    void play(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        if (particle != null && count > 0) {
            // The same spread is used as the offset on all three axes.
            world.spawnParticle(particle, location, count, spread, spread, spread, speed);
        }
        if (!sound.isEmpty()) {
            world.playSound(location, sound, volume, pitch);
        }
    }
}
