/* Stand-in for Paper 1.21's org.bukkit.plugin.PluginDescriptionFile: name, version and main class of plugin.yml. */
package org.bukkit.plugin;

/** What plugin.yml says about a plug-in. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        name = pluginName;
        version = pluginVersion;
        main = mainClass;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }
}
