package com.dorledex.hook;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Accesses AxoHologram reflectively, so it need not be installed. */
public final class AxoHologramHook {
    private final JavaPlugin plugin;
    /**
     * AxoHologram's API class, found through its own class loader. Null until enable finds it and
     * again after disable, which sends holograms back to the server's own displays.
     */
    private volatile Class<?> api;

    public AxoHologramHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        Plugin axoHologram = Bukkit.getPluginManager().getPlugin("AxoHologram");
        if (axoHologram == null || !axoHologram.isEnabled()) return;
        try {
            // AxoHologram classes are only reachable through its own class loader, not this
            // plugin's.
            api = Class.forName("org.axostudio.api.AxoHologramAPI", true, axoHologram.getClass().getClassLoader());
            plugin.getLogger().info("AxoHologram integration enabled.");
        } catch (ClassNotFoundException | LinkageError exception) {
            plugin.getLogger().warning("AxoHologram was detected, but its API is not available to DorleDex: " + exception);
        }
    }

    public void disable() {
        api = null;
    }

    public boolean isEnabled() {
        return api != null;
    }

    /** Creates the hologram, replacing one with the same name. */
    public void create(String name, Location location, List<String> lines) {
        call("createHologram", new Class<?>[]{String.class, Location.class, List.class}, name, location, lines);
    }

    public void update(String name, List<String> lines) {
        call("updateHologram", new Class<?>[]{String.class, List.class}, name, lines);
    }

    public void delete(String name) {
        call("deleteHologram", new Class<?>[]{String.class}, name);
    }

    /**
     * A failing call is only logged, so the KOTH keeps running without its hologram.
     */
    private void call(String method, Class<?>[] types, Object... arguments) {
        Class<?> current = api;
        if (current == null) return;
        try {
            current.getMethod(method, types).invoke(null, arguments);
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Unwrapping shows the error thrown inside AxoHologram rather than the reflection
            // wrapper.
            Throwable cause = exception instanceof InvocationTargetException invocation
                    ? invocation.getCause() : exception;
            plugin.getLogger().warning("AxoHologram call " + method + " failed: " + cause);
        }
    }
}
