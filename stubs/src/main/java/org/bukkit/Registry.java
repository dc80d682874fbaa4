/*
 * Stand-in for Paper 1.21's org.bukkit.Registry: look-up of keyed game objects by their key.
 * Only the particle registry exists, backed by the Particle enum.
 */
package org.bukkit;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Keyed objects of one kind, found by {@link NamespacedKey}.
 *
 * @param <T> the kind of object held
 */
public interface Registry<T extends Keyed> {

    /** Every particle type. */
    Registry<Particle> PARTICLE_TYPE = new SimpleRegistry<>(Particle.class);

    /** The object with this key, or null when there is none. */
    T get(NamespacedKey key);

    /**
     * A registry holding every constant of a keyed enum.
     *
     * @param <T> the enum type
     */
    final class SimpleRegistry<T extends Enum<T> & Keyed> implements Registry<T> {

        private final Map<NamespacedKey, T> byKey;

        protected SimpleRegistry(Class<T> type) {
            byKey = Arrays.stream(type.getEnumConstants())
                    .collect(Collectors.toUnmodifiableMap(Keyed::getKey, Function.identity()));
        }

        @Override
        public T get(NamespacedKey key) {
            return byKey.get(key);
        }
    }
}
