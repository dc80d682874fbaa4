/* Stand-in for Paper 1.21's org.bukkit.plugin.PluginManager: plug-in lookup, listeners, disabling. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Knows the loaded plug-ins and their listeners. */
public interface PluginManager {

    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
