/*
 * Stand-in for Paper 1.21's org.bukkit.configuration.file.YamlConfiguration: YAML text in and out
 * through snakeyaml. Nested mappings become sections; lists stay plain lists (of maps, strings or
 * numbers). Written out in block style with a two-space indent.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration stored as YAML.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    public YamlConfiguration() {
    }

    /** A fresh parser each time, because snakeyaml's Yaml is not thread-safe. */
    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        // Large hand-written files with anchors are allowed, as on the real server.
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    @Override
    public String saveToString() {
        String dump = yaml().dump(plain(this));
        // An empty configuration is written as an empty file rather than "{}".
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (root != null) {
            // createSection turns nested mappings into sections and dotted keys into paths.
            ConfigurationSection loaded = new MemoryConfiguration().createSection("root", (Map<?, ?>) root);
            for (String key : loaded.getKeys(false)) {
                set(key, loaded.get(key));
            }
        }
    }

    /** The section as nested plain maps, which snakeyaml can write. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            out.put(key, value instanceof ConfigurationSection child ? plain(child) : value);
        }
        return out;
    }

    /** Loads the file; a missing file gives an empty configuration, a bad one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // Same as the real server: a missing file is not worth a message.
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Loads from the reader; unreadable text is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
