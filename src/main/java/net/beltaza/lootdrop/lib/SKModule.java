/*
 * A JavaPlugin base that adds helpers for disabling the plugin and for checking that a command
 * belongs to this plugin before changing it.
 */
package net.beltaza.lootdrop.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shared plugin base.
 */
public abstract class SKModule extends JavaPlugin {

    /**
     * Disables this plugin.
     */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * True when the given Bukkit command is registered by this plugin.
     *
     * @param command the command registered under the name you are about to change
     * @return true if it is ours to change
     */
    protected final boolean owns(PluginCommand command) {
        // A null command gives false without calling getPlugin.
        return command != null && this.equals(command.getPlugin());
    }

}
