/*
 * One YAML file in the plug-in's folder. A missing file is first written from the bundled default
 * of the same name; load() reads it from disk on every call, optionally filling keys it lacks from
 * that default. A file that does not parse is logged with its path and read as empty.
 */
package net.beltaza.lootdrop.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A config file of the plug-in and the values last loaded from it.
 */
public final class ConfigFile {

    /** The instances shared(...) hands out, one per plug-in and file name. */
    private static final Map<List<Object>, ConfigFile> SHARED = new ConcurrentHashMap<>();

    private final Plugin plugin;
    private final String name;
    private final File file;
    /** Replaced as a whole on each load, so readers on other threads see one complete file. */
    private volatile YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
        this.file = new File(plugin.getDataFolder(), name);
    }

    public static ConfigFile shared(Plugin plugin, String name) {
        return SHARED.computeIfAbsent(List.of(plugin, name), key -> new ConfigFile(plugin, name));
    }

    /**
     * Reads the file. With complete, keys it lacks are taken from the bundled default, except
     * inside the named sections, whose contents are the operator's own; the file is not changed.
     */
    public ConfigFile load(boolean complete, String... own) {
        if (!file.exists()) {
            writeDefault();
        }
        YamlConfiguration read = new YamlConfiguration();
        try {
            if (file.isFile()) {
                read.loadFromString(Files.readString(file.toPath()));
            }
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning(file.getPath() + " could not be read, so it counts as empty: " + e.getMessage());
            read = new YamlConfiguration();
        }
        YamlConfiguration defaults = complete ? bundled() : null;
        if (defaults != null) {
            for (String key : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(key) && !read.isSet(key) && !inside(key, own)) {
                    read.set(key, defaults.get(key));
                }
            }
        }
        yaml = read;
        return this;
    }

    private static boolean inside(String key, String[] sections) {
        for (String section : sections) {
            if (key.equals(section) || key.startsWith(section + ".")) {
                return true;
            }
        }
        return false;
    }

    private YamlConfiguration bundled() {
        try (InputStream in = plugin.getResource(name)) {
            return in == null ? null
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    private void writeDefault() {
        try (InputStream in = plugin.getResource(name)) {
            if (in != null) {
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write the default " + file.getPath() + ": " + e.getMessage());
        }
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The path inside the plug-in's folder. */
    public String realPath() {
        return name;
    }
}
