// A stand-in of org.bukkit.persistence.PersistentDataType so that DorleDex runs here.
package org.bukkit.persistence;

/**
 * How a value is stored in a persistent data container.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /**
     * A type stored as itself.
     */
    final class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<P> getComplexType() {
            return type;
        }
    }
}
