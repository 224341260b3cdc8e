package com.dorledex.util;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Runtime-safe helpers for APIs that do not exist on every supported Bukkit fork.
 */
public final class FoliaCompat {

    private FoliaCompat() {}

    /**
     * Returns true on Folia when the method exists and the entity is owned by the current region.
     * Returns false on non-Folia versions or forks without this API.
     */
    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return invoke("isOwnedByCurrentRegion", Entity.class, entity);
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        return invoke("isOwnedByCurrentRegion", Location.class, location);
    }

    private static boolean invoke(String name, Class<?> parameter, Object value) {
        try {
            Method method = Bukkit.class.getMethod(name, parameter);
            return (Boolean) method.invoke(null, value);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }
}
