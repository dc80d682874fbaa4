/*
 * Looks up another plugin by name through the Bukkit plugin manager.
 */
package net.beltaza.lootdrop.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Just a shorter way to look up other plugins.
 */
public final class SKLookup {

    private SKLookup() {
    }

    public static Plugin find(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
