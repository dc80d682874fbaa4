/*
 * The stand-in server's PersistentDataContainer: an insertion-ordered map from key to value, used
 * by item metas and entities. Values are kept as the caller gave them, which is exact for the
 * primitive types (BYTE, STRING) the API stand-in offers.
 */
package net.beltaza.lootdrop.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Plug-in data of one item meta or entity. Equal when the same keys hold equal values.
 */
public final class StandInDataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /** An independent container with the same entries. */
    public StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.getPrimitiveType().cast(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getComplexType().isInstance(value)) {
            // The real container refuses a value stored as another type rather than returning null.
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + value.getClass().getSimpleName() + ", not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInDataContainer that && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
