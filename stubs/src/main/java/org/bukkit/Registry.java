// A stand-in of org.bukkit.Registry so that DorleDex runs here.
package org.bukkit;

import org.bukkit.potion.PotionEffectType;

/**
 * Looks up game values by namespaced key.
 */
public interface Registry<T extends Keyed> {

    Registry<PotionEffectType> EFFECT = PotionEffectType::getByKey;

    /**
     * Null when no value has this key.
     */
    T get(NamespacedKey key);
}
