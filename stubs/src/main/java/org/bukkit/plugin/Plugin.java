/* Stand-in for Paper 1.21's org.bukkit.plugin.Plugin: the calls the plug-in and its lib make. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

/** A plug-in loaded by the server. */
public interface Plugin {

    File getDataFolder();

    PluginDescriptionFile getDescription();

    InputStream getResource(String filename);

    boolean isEnabled();

    Logger getLogger();

    String getName();
}
