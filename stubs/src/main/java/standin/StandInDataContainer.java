// Part of the host stand-in so that DorleDex runs here: persistent data of an item or entity.
package standin;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Values by "namespace:key"; serializable so that items keep their data through object streams.
 */
public final class StandInDataContainer implements PersistentDataContainer, Serializable, Cloneable {
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("Value " + value + " is not a " + type.getComplexType().getSimpleName());
        }
        // Stores the complex value as given and never converts it to the type's primitive, unlike
        // Bukkit. Since has tests the primitive class, has gives false after set for any type
        // whose primitive and complex classes differ.
        values.put(key.toString(), value);
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key.toString()));
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        if (value == null) {
            return null;
        }
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is not a "
                    + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized StandInDataContainer clone() {
        try {
            StandInDataContainer copy = (StandInDataContainer) super.clone();
            copy.values = (LinkedHashMap<String, Object>) values.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private synchronized Map<String, Object> snapshot() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInDataContainer that && snapshot().equals(that.snapshot());
    }

    @Override
    public int hashCode() {
        return snapshot().hashCode();
    }

    @Override
    public String toString() {
        return snapshot().toString();
    }
}
