/*
 * The named sounds of settings.yml's sounds: section, each a sound key with volume and pitch,
 * played at a player. Read once; a reload builds a new instance.
 */
package net.beltaza.lootdrop.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Sounds by name, e.g. {@code menu-click: {sound: "minecraft:ui.button.click", volume: 1, pitch: 1}}.
 */
public final class Sounds {

    private record Sound(String key, float volume, float pitch) {
    }

    private final Map<String, Sound> sounds = new HashMap<>();

    public Sounds(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String name : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(name);
            String key = entry == null ? null : entry.getString("sound", "");
            // An unset or empty sound is left out, so play() finds nothing and stays silent.
            if (key != null && !key.isBlank()) {
                sounds.put(name, new Sound(key.trim(),
                        (float) entry.getDouble("volume", 1), (float) entry.getDouble("pitch", 1)));
            }
        }
    }

    public void play(Player player, String name) {
        Sound sound = sounds.get(name);
        if (sound != null) {
            player.playSound(player.getLocation(), sound.key, sound.volume, sound.pitch);
        }
    }
}
