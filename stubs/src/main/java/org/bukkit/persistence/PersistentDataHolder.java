// A stand-in of org.bukkit.persistence.PersistentDataHolder so that DorleDex runs here.
package org.bukkit.persistence;

/**
 * Something that carries plugin data under namespaced keys.
 */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
