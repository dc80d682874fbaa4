/*
 * Logs the one line that says the plug-in has started, with its version and the server under it.
 */
package net.beltaza.lootdrop.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The startup line.
 */
public final class Startup {

    private Startup() {
    }

    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion()
                + " enabled on " + Bukkit.getName() + " " + Bukkit.getVersion());
    }
}
