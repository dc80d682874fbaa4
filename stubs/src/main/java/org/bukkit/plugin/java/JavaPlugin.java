/* Stand-in for Paper 1.21's org.bukkit.plugin.java.JavaPlugin: folder, description, logger, commands, enabled state. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The base of a plug-in's main class. As with Bukkit's class loader, the no-argument constructor
 * takes what the loader handed over for this creation (see {@link JavaPluginLoader#create}).
 */
public abstract class JavaPlugin implements Plugin {

    /** Each plug-in by the loader of its classes, as Bukkit gives each plug-in a class loader of its own. */
    private static final Map<ClassLoader, JavaPlugin> BY_LOADER = new ConcurrentHashMap<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private boolean enabled;

    public JavaPlugin() {
        JavaPluginLoader.Handover given = JavaPluginLoader.HANDOVER.get();
        if (given == null) {
            throw new IllegalStateException("JavaPlugin requires to be created by the server's plugin loader");
        }
        server = given.server();
        description = given.description();
        dataFolder = given.dataFolder();
        String prefix = "[" + description.getName() + "] ";
        // Like Bukkit's PluginLogger: every record gets the plug-in's name in front and goes to the server's logger.
        logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.getLogger());
        BY_LOADER.put(getClass().getClassLoader(), this);
    }

    /** The plug-in whose class loader loaded the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        JavaPlugin plugin = BY_LOADER.get(clazz.getClassLoader());
        if (plugin == null) {
            throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
        }
        return plugin;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    /** A file bundled in the plug-in's jar, or null; uncached so the jar is not held open. */
    @Override
    public InputStream getResource(String filename) {
        URL url = getClass().getClassLoader().getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** This plug-in's command of that name from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":"
                + name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == this ? command : null;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }
}
