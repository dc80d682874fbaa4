/*
 * Builds the Storage that settings.yml's storage: section describes, e.g.
 * {type: yaml, file: claims.yml}: a YAML file in the plug-in's folder holding each record under
 * <namespace>.<key>.<field>.
 */
package net.beltaza.lootdrop.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Makes the configured storage.
 */
public final class StorageFactory {

    private StorageFactory() {
    }

    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String type = section == null ? "yaml" : section.getString("type", "yaml");
        if (!"yaml".equalsIgnoreCase(type)) {
            plugin.getLogger().warning("storage.type '" + type + "' is not known - using yaml.");
        }
        String name = section == null ? "claims.yml" : section.getString("file", "claims.yml");
        return new YamlStorage(new File(plugin.getDataFolder(), name));
    }

    /**
     * The whole file is held in memory and written out on flush. Synchronized, because the
     * plug-in calls it from its storage thread and, at shutdown, from the main thread.
     */
    private static final class YamlStorage implements Storage {

        private final File file;
        private final YamlConfiguration yaml;
        private boolean dirty;

        YamlStorage(File file) {
            this.file = file;
            // A missing file reads as empty; it is created on the first flush.
            this.yaml = YamlConfiguration.loadConfiguration(file);
        }

        @Override
        public synchronized Map<String, String> read(String namespace, String key) {
            Map<String, String> fields = new HashMap<>();
            ConfigurationSection record = yaml.getConfigurationSection(namespace + "." + key);
            if (record != null) {
                for (String field : record.getKeys(false)) {
                    fields.put(field, record.getString(field));
                }
            }
            return fields;
        }

        @Override
        public synchronized void write(String namespace, String key, Map<String, String> fields) {
            yaml.createSection(namespace + "." + key, fields);
            dirty = true;
        }

        @Override
        public synchronized void flush() {
            if (!dirty) {
                return;
            }
            try {
                yaml.save(file);
                dirty = false;
            } catch (IOException e) {
                throw new UncheckedIOException("Could not write " + file, e);
            }
        }

        @Override
        public void close() {
            // Nothing stays open between flushes.
        }
    }
}
