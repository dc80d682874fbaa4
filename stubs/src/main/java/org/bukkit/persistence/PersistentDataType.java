/*
 * Stand-in for Paper 1.21's org.bukkit.persistence.PersistentDataType: the BYTE and STRING types
 * the plug-in stores, both primitive (stored as they are).
 */
package org.bukkit.persistence;

/**
 * How a complex Java value is stored as a primitive one.
 *
 * @param <P> the stored primitive type
 * @param <C> the type callers work with
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /**
     * A type that stores its values unchanged.
     *
     * @param <P> the value type
     */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {

        private final Class<P> primitiveType;

        private PrimitivePersistentDataType(Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public Class<P> getComplexType() {
            return primitiveType;
        }
    }
}
