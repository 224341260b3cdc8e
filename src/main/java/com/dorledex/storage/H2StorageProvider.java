/*
 * Configures the shared SQL storage for an embedded H2 database kept at data/dorledex-h2 beside
 * database.yml, using H2's auto-increment syntax for history ids.
 */
package com.dorledex.storage;

import com.dorledex.configuration.ConfigManager;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public final class H2StorageProvider extends AbstractSqlStorageProvider {

    public H2StorageProvider(JavaPlugin plugin, ConfigManager configManager, ExternalLibraryManager libraryManager) {
        super(plugin, configManager, libraryManager);
    }

    @Override
    protected String storageKey() {
        return "H2";
    }

    @Override
    protected String driverClassName() {
        return "org.h2.Driver";
    }

    @Override
    protected String jdbcUrl() {
        // The path is made absolute, so the database location does not depend on the server's
        // working directory.
        File file = new File(configManager.file("database.yml").getParentFile(), "data/dorledex-h2");
        return "jdbc:h2:" + file.getAbsolutePath();
    }

    @Override
    protected String historyIdDefinition() {
        return "BIGINT AUTO_INCREMENT PRIMARY KEY";
    }

    @Override
    protected void beforeMigrate() {
        // Recomputes the path used by jdbcUrl and creates its data directory before migrate opens
        // a connection. This runs before each migrate, including recovery.
        File file = new File(configManager.file("database.yml").getParentFile(), "data/dorledex-h2");
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
