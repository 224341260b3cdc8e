// A stand-in of org.bukkit.Keyed so that DorleDex runs here.
package org.bukkit;

/**
 * Something a registry finds by its namespaced key.
 */
public interface Keyed {

    NamespacedKey getKey();
}
