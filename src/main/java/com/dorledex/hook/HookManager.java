/*
 * Starts the optional integrations with other plugins at startup and undoes them at shutdown.
 * initialize always sets up the TabHook. It registers a PlaceholderApiHook and enables an
 * AxoHologramHook only when those plugins are present, and only logs the presence of
 * MiniPlaceholders and Vault. scheduleService must be called after initialize; before that, or
 * when registration failed, it does nothing.
 */
package com.dorledex.hook;

import com.dorledex.placeholder.PlaceholderService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.service.ScheduleService;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class HookManager {
    private final JavaPlugin plugin;
    private final KothService kothService;
    private final PlayerDataService playerDataService;
    private final PlaceholderService placeholderService;
    private final TabHook tabHook;
    /**
     * Typed as Object and reached through reflection afterwards, so shutdown and scheduleService
     * never name the PlaceholderApiHook class. It stays null unless register succeeded.
     */
    private Object placeholderApiHook;
    /**
     * Null when AxoHologram was not found, so callers of axoHologramHook must allow for null.
     */
    private AxoHologramHook axoHologramHook;

    public HookManager(JavaPlugin plugin, KothService kothService, PlayerDataService playerDataService,
                       PlaceholderService placeholderService) {
        this.plugin = plugin;
        this.kothService = kothService;
        this.playerDataService = playerDataService;
        this.placeholderService = placeholderService;
        this.tabHook = new TabHook(plugin);
    }

    public void initialize() {
        tabHook.setup();
        Plugin placeholderApi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        // getPlugin finds an installed plugin whether or not it is enabled.
        if (placeholderApi != null) {
            // Missing PlaceholderAPI classes only disable this integration.
            try {
                PlaceholderApiHook hook = new PlaceholderApiHook(kothService, playerDataService,
                        placeholderService, plugin.getDescription().getVersion());
                // On a false result the field stays null, so nothing is unregistered later.
                if (hook.register()) {
                    placeholderApiHook = hook;
                    plugin.getLogger().info("PlaceholderAPI integration enabled.");
                } else {
                    plugin.getLogger().warning("PlaceholderAPI integration could not be registered.");
                }
            } catch (LinkageError error) {
                plugin.getLogger().warning("PlaceholderAPI was detected, but its API classes are not "
                        + "available to DorleDex. Integration disabled: " + error.getMessage());
            }
        }
        if (Bukkit.getPluginManager().getPlugin("MiniPlaceholders") != null) {
            plugin.getLogger().info("MiniPlaceholders detected. External MiniPlaceholders are resolved reflectively when enabled.");
        }
        if (Bukkit.getPluginManager().getPlugin("Vault") != null) {
            plugin.getLogger().info("Vault detected. Vault reward actions are available.");
        }
        if (Bukkit.getPluginManager().getPlugin("AxoHologram") != null) {
            axoHologramHook = new AxoHologramHook(plugin);
            axoHologramHook.enable();
        }
    }

    public void shutdown() {
        if (placeholderApiHook != null) {
            try {
                // A failure to unregister is ignored, so shutdown still goes on to disable the
                // hologram hook.
                placeholderApiHook.getClass().getMethod("unregister").invoke(placeholderApiHook);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        if (axoHologramHook != null) axoHologramHook.disable();
    }

    public void scheduleService(ScheduleService scheduleService) {
        // A call made before initialize, or without a registered hook, is dropped and not retried.
        if (placeholderApiHook == null || scheduleService == null) return;
        try {
            placeholderApiHook.getClass().getMethod("scheduleService", ScheduleService.class)
                    .invoke(placeholderApiHook, scheduleService);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    public AxoHologramHook axoHologramHook() {
        return axoHologramHook;
    }

    public TabHook tabHook() {
        return tabHook;
    }
}
