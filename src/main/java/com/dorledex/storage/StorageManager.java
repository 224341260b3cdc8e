package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds the storage provider once at enable. H2 is the only store, kept in the data folder, so
 * the plugin needs no database server.
 */
public final class StorageManager {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private StorageProvider provider;
    private String activeType;

    public StorageManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Throws IllegalStateException when the database cannot be opened, which stops the enable.
     */
    public void initialize() {
        H2StorageProvider h2 = new H2StorageProvider(plugin, configManager, new ExternalLibraryManager());
        h2.initialize();
        this.provider = h2;
        this.activeType = h2.storageKey();
    }

    public StorageProvider provider() {
        return provider;
    }

    /**
     * The name shown by the database, debug and version commands.
     */
    public String activeType() {
        return activeType;
    }
}
