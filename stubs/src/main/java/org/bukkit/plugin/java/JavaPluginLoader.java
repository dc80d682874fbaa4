/* Stand-in for Paper 1.21's org.bukkit.plugin.java.JavaPluginLoader: creates, enables and disables JavaPlugins. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** How the stand-in server reaches JavaPlugin's constructor hand-over and its enabled state. */
public final class JavaPluginLoader {

    /** What the plug-in being created takes in its constructor. */
    record Handover(Server server, PluginDescriptionFile description, File dataFolder) {
    }

    static final ThreadLocal<Handover> HANDOVER = new ThreadLocal<>();

    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /** Stand-in only: creates the main class, handing it the server, its description and its data folder. */
    public JavaPlugin create(Class<? extends JavaPlugin> main, PluginDescriptionFile description, File dataFolder)
            throws ReflectiveOperationException {
        HANDOVER.set(new Handover(server, description, dataFolder));
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            HANDOVER.remove();
        }
    }

    public void enablePlugin(Plugin plugin) {
        switchTo((JavaPlugin) plugin, true);
    }

    public void disablePlugin(Plugin plugin) {
        switchTo((JavaPlugin) plugin, false);
    }

    private void switchTo(JavaPlugin plugin, boolean enabled) {
        server.getLogger().info((enabled ? "Enabling " : "Disabling ") + plugin.getName() + " v"
                + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(enabled);
        } catch (Throwable fault) {
            server.getLogger().log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ")
                    + plugin.getName(), fault);
        }
    }
}
