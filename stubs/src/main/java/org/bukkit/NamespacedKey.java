/*
 * Stand-in for Paper 1.21's org.bukkit.NamespacedKey: a "namespace:key" pair with the real
 * character rules. Constructors reject bad characters; fromString answers null instead.
 */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/**
 * A key made of a namespace and a path-like key, written {@code namespace:key}.
 *
 * <p>Namespaces may hold {@code a-z 0-9 . _ -}; keys also {@code /}.
 */
public final class NamespacedKey {

    /** The namespace of every built-in key. */
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!valid(namespace, false)) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (!valid(key, true)) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plugin's namespace: its name lower-cased, as the real constructor does. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /**
     * Parses {@code key} or {@code namespace:key}; a missing or empty namespace means minecraft.
     * Returns null for anything malformed instead of throwing.
     */
    public static NamespacedKey fromString(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        String[] parts = key.split(":", -1);
        if (parts.length > 2) {
            return null;
        }
        String path = parts[parts.length - 1];
        String space = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : MINECRAFT;
        return valid(space, false) && valid(path, true) ? new NamespacedKey(space, path) : null;
    }

    private static boolean valid(String text, boolean slash) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '-'
                    || slash && c == '/';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
