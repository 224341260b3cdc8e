/*
 * Calls the AxoMobs API through reflection to list mob IDs, spawn a wave mob as a LivingEntity,
 * and clear a removed mob's UUID from several AxoMobs components. Every public method looks the
 * plugin up again on each call. When the plugin is missing or disabled, or a reflective call
 * fails, it returns an empty list or null, or does nothing. Warnings share one set of keys, so
 * each distinct problem is logged once for the life of the object.
 */
package com.dorledex.hook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.Plugin;

/** Accesses AxoMobs reflectively, so it need not be installed. */
public final class AxoMobsHook {
    private final Logger logger;
    /**
     * Holds the keys already warned about. It is touched only inside the synchronized warn.
     */
    private final Set<String> warnings = new HashSet<>();

    public AxoMobsHook(Logger logger) {
        this.logger = logger;
    }

    public List<String> mobIds() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("AxoMobs");
        if (plugin == null || !plugin.isEnabled()) return List.of();
        try {
            // The class is resolved through the AxoMobs plugin's class loader, and passing true
            // runs its static initialisation.
            Class<?> api = Class.forName("org.axostudio.api.AxoMobsAPI", true,
                    plugin.getClass().getClassLoader());
            Object result = api.getMethod("getAllMobs").invoke(null);
            // A Map result yields its keys as sorted strings; for example keys brute and archer
            // give [archer, brute]. Any other result gives an empty list.
            return result instanceof Map<?, ?> mobs ? mobs.keySet().stream()
                    .map(String::valueOf)
                    .sorted()
                    .toList() : List.of();
        } catch (ReflectiveOperationException | LinkageError exception) {
            warn("list", "Could not read AxoMobs IDs: " + exception);
            return List.of();
        }
    }

    public LivingEntity spawn(String id, Location location, int level) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("AxoMobs");
        if (plugin == null || !plugin.isEnabled()) {
            warn("missing", "AxoMobs is unavailable; custom wave mobs will be skipped.");
            return null;
        }
        try {
            Class<?> api = Class.forName("org.axostudio.api.AxoMobsAPI", true,
                    plugin.getClass().getClassLoader());
            // A null from getMob means an unknown ID. The warning key is the ID itself, so each
            // unknown ID is logged once.
            if (api.getMethod("getMob", String.class).invoke(null, id) == null) {
                warn(id, "Unknown AxoMobs wave mob: " + id);
                return null;
            }
            Object instance = api.getMethod("spawnMob", String.class, Location.class, int.class)
                    .invoke(null, id, location, level);
            // A null instance, or an entity that is not living, yields null without a warning.
            if (instance == null) return null;
            Object entity = instance.getClass().getMethod("getEntity").invoke(instance);
            return entity instanceof LivingEntity living ? living : null;
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Reflection wraps exceptions thrown inside AxoMobs in InvocationTargetException, so
            // unwrapping it logs the real cause.
            Throwable cause = exception instanceof InvocationTargetException invocation
                    ? invocation.getCause() : exception;
            warn("api:" + id, "Could not spawn AxoMobs mob '" + id + "': " + cause);
            return null;
        }
    }

    public void cleanup(UUID id) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("AxoMobs");
        if (plugin == null || !plugin.isEnabled()) return;
        // Each component is handled in its own try inside cleanupComponent, so one failing step
        // does not stop the later ones.
        cleanupComponent(plugin, "getDisplayManager", "removeDisplay", id);
        cleanupComponent(plugin, "getBossBarManager", "removeBar", id);
        cleanupComponent(plugin, "getAbilityExecutor", "clearCooldowns", id);
        cleanupComponent(plugin, "getGeneratorManager", "onGeneratedMobRemoved", id);
        cleanupComponent(plugin, "getRandomSpawnManager", "onMobRemoved", id);
        cleanupComponent(plugin, "getLeashTask", "stopFor", id);
        cleanupComponent(plugin, "getMobTracker", "untrack", id);
    }

    private void cleanupComponent(Plugin plugin, String getter, String action, UUID id) {
        try {
            // getMethod finds only public methods, and the action must take exactly one UUID. A
            // null component is skipped without a warning.
            Object component = plugin.getClass().getMethod(getter).invoke(plugin);
            if (component != null) {
                Method method = component.getClass().getMethod(action, UUID.class);
                method.invoke(component, id);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            warn("cleanup:" + getter, "AxoMobs wave cleanup failed for "
                    + getter + ": " + exception);
        }
    }

    private synchronized void warn(String key, String message) {
        if (warnings.add(key)) logger.warning(message);
    }
}
