// A stand-in of org.bukkit.persistence.PersistentDataContainer so that DorleDex runs here.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/**
 * Plugin data stored on an item or entity under namespaced keys.
 */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /**
     * True when a value of that type is stored under the key.
     */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /**
     * Null when nothing is stored; refuses a value stored with another type.
     */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
