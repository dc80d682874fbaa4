/*
 * Stand-in for Paper 1.21's org.bukkit.configuration.ConfigurationSection: a tree of values
 * reached by dotted paths, with typed getters.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration. Paths use '.' to reach into child sections, so {@code a.b} is
 * key {@code b} of section {@code a}.
 */
public interface ConfigurationSection {

    /** The keys in file order; with {@code deep}, also every path below, relative to here. */
    Set<String> getKeys(boolean deep);

    boolean isSet(String path);

    /** The value at the path (a section, a list or a scalar), or null. */
    Object get(String path);

    /** Sets the value, creating missing sections on the way; null removes it. */
    void set(String path, Object value);

    /** A new section at the path filled from the map; nested maps become nested sections. */
    ConfigurationSection createSection(String path, Map<?, ?> map);

    String getString(String path);

    /** The value as text (numbers and booleans too), or {@code def} when unset. */
    String getString(String path, String def);

    /** Any number, cut to an int (2.5 gives 2); {@code def} for unset or non-numbers. */
    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    List<?> getList(String path, List<?> def);

    /** Strings and plain numbers, booleans and characters as text; empty when unset. */
    List<String> getStringList(String path);

    /** Only the map entries of the list; empty when unset. */
    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
