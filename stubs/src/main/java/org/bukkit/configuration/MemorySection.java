/*
 * Stand-in for Paper 1.21's org.bukkit.configuration.MemorySection: a section backed by an
 * insertion-ordered map. Child sections are MemorySections stored as values; paths are walked
 * one '.'-separated node at a time.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link ConfigurationSection} held in memory. Typed getters follow the real rules: numbers
 * convert between number types, nothing else converts to a number or a boolean.
 */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() {
    }

    /**
     * The section that holds the last node of the path. Missing or non-section nodes on the way
     * are replaced by new sections when {@code create} is set; otherwise the answer is null.
     */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int dot = path.indexOf('.'); dot >= 0; dot = path.indexOf('.', start)) {
            String node = path.substring(start, dot);
            Object child = section.map.get(node);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = new MemorySection();
                section.map.put(node, child);
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        return section;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(key + "." + sub);
                }
            }
        });
        return keys;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(leaf(path));
        return value == null ? def : value;
    }

    /** As in the real API, a Map value is stored as it is; only createSection makes sections. */
    @Override
    public void set(String path, Object value) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        // Removing never creates the sections on the way.
        MemorySection section = holder(path, value != null);
        if (value != null) {
            section.map.put(leaf(path), value);
        } else if (section != null) {
            section.map.remove(leaf(path));
        }
    }

    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        holder(path, true).map.put(leaf(path), section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        // Keys holding dots become paths, as in the real API.
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                section.createSection(String.valueOf(key), nested);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object item : getList(path, List.of())) {
            // Maps, lists and nulls inside the list are skipped, as in the real API.
            if (item instanceof String || item instanceof Number || item instanceof Boolean
                    || item instanceof Character) {
                out.add(String.valueOf(item));
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object item : getList(path, List.of())) {
            if (item instanceof Map<?, ?> entry) {
                out.add(entry);
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }
}
