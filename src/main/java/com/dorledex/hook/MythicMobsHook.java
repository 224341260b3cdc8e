/*
 * Reaches MythicMobs through reflection on its singleton's mob manager to list mob IDs, spawn a
 * wave mob as a LivingEntity, and remove an active mob by UUID. Each call looks up the plugin and
 * fetches the manager again. When the plugin is missing or disabled, or a reflective call fails,
 * it returns an empty list or null, or does nothing. A spawned mob that is not living, or whose
 * spawn fails part-way, is removed again so it does not stay in the world. Warnings are logged
 * once per key with the underlying cause unwrapped.
 */
package com.dorledex.hook;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.Plugin;

/** Reflective integration keeps MythicMobs an optional runtime dependency. */
public final class MythicMobsHook {
    private final Logger logger;
    /**
     * A concurrent set, so warn needs no lock. add returning false marks a key that was already
     * logged.
     */
    private final Set<String> warnings = ConcurrentHashMap.newKeySet();

    public MythicMobsHook(Logger logger) {
        this.logger = logger;
    }

    private Plugin plugin() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("MythicMobs");
        // A disabled plugin is treated the same as a missing one.
        return plugin == null || !plugin.isEnabled() ? null : plugin;
    }

    /**
     * The class lookup and both calls can throw reflective exceptions, and every caller catches
     * them.
     */
    private Object manager(Plugin plugin) throws ReflectiveOperationException {
        Class<?> api = Class.forName("io.lumine.mythic.bukkit.MythicBukkit", true,
                plugin.getClass().getClassLoader());
        Object instance = api.getMethod("inst").invoke(null);
        return instance.getClass().getMethod("getMobManager").invoke(instance);
    }

    public List<String> mobIds() {
        Plugin plugin = plugin();
        if (plugin == null) return List.of();
        try {
            Object manager = manager(plugin);
            Object names = manager.getClass().getMethod("getMobNames").invoke(manager);
            // Any Collection of names becomes a list of sorted strings. Any other type gives an
            // empty list.
            return names instanceof Collection<?> collection ? collection.stream()
                    .map(String::valueOf).sorted().toList() : List.of();
        } catch (ReflectiveOperationException | LinkageError exception) {
            warn("list", "Could not read MythicMobs IDs", exception);
            return List.of();
        }
    }

    public LivingEntity spawn(String id, Location location, int level) {
        Plugin plugin = plugin();
        if (plugin == null) {
            warn("missing", "MythicMobs is unavailable; its wave mobs will be skipped", null);
            return null;
        }
        Object active = null;
        try {
            Object manager = manager(plugin);
            Object definition = manager.getClass().getMethod("getMythicMob", String.class)
                    .invoke(manager, id);
            // An unknown ID comes back as an empty Optional, and a result that is not an Optional
            // is treated the same way.
            if (!(definition instanceof Optional<?> optional) || optional.isEmpty()) {
                warn("id:" + id, "Unknown MythicMobs wave mob: " + id, null);
                return null;
            }
            ClassLoader loader = plugin.getClass().getClassLoader();
            Class<?> adapter = Class.forName("io.lumine.mythic.bukkit.BukkitAdapter", true, loader);
            // Loaded without initialisation because it is needed only as a parameter type for
            // finding spawnMob.
            Class<?> abstractLocation = Class.forName("io.lumine.mythic.api.adapters.AbstractLocation",
                    false, loader);
            Object adapted = adapter.getMethod("adapt", Location.class).invoke(null, location);
            // The level is passed as a double, so 5 becomes 5.0. active is declared before the
            // try, so the catch below can remove a mob that spawned before a later step failed.
            active = manager.getClass().getMethod("spawnMob", String.class, abstractLocation,
                    double.class).invoke(manager, id, adapted, (double) level);
            if (active == null) return null;
            Object wrapper = active.getClass().getMethod("getEntity").invoke(active);
            Object result = wrapper == null ? null
                    : wrapper.getClass().getMethod("getBukkitEntity").invoke(wrapper);
            if (result instanceof LivingEntity living) return living;
            // A mob that is not living is removed before null is returned, and is warned about
            // once per ID.
            active.getClass().getMethod("remove").invoke(active);
            warn("type:" + id, "MythicMobs wave mob must be a living entity: " + id, null);
            return null;
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Removal here is best effort, and its own failure is logged under one shared key.
            if (active != null) {
                try {
                    active.getClass().getMethod("remove").invoke(active);
                } catch (ReflectiveOperationException | LinkageError cleanupError) {
                    warn("failed-spawn-cleanup",
                            "Could not remove a failed MythicMobs appearance", cleanupError);
                }
            }
            warn("spawn:" + id, "Could not spawn MythicMobs mob '" + id + "'", exception);
            return null;
        }
    }

    public void cleanup(UUID id) {
        Plugin plugin = plugin();
        if (plugin == null) return;
        try {
            Object manager = manager(plugin);
            Object result = manager.getClass().getMethod("getActiveMob", UUID.class)
                    .invoke(manager, id);
            // No Optional, or an empty one, means MythicMobs has no active mob with this UUID, so
            // nothing happens.
            if (result instanceof Optional<?> optional && optional.isPresent()) {
                Object active = optional.get();
                active.getClass().getMethod("remove").invoke(active);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            warn("cleanup", "Could not clean up a MythicMobs wave mob", exception);
        }
    }

    private void warn(String key, String message, Throwable exception) {
        if (!warnings.add(key)) return;
        Throwable cause = exception instanceof InvocationTargetException invocation
                ? invocation.getCause() : exception;
        // Example: with no cause, "Unknown MythicMobs wave mob: x" is logged with a trailing
        // period. With a cause, ": " and the cause are appended instead.
        logger.warning(message + (cause == null ? "." : ": " + cause));
    }
}
