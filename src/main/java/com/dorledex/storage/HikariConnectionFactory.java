package com.dorledex.storage;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * A HikariCP pool reached by reflection through the library class loader, so the plugin still
 * loads when HikariCP is missing; the pool itself is used through the JDBC interfaces.
 */
final class HikariConnectionFactory implements SqlConnectionFactory {
    private final DataSource dataSource;

    /**
     * Throws ReflectiveOperationException when HikariCP, or a class it needs, cannot be loaded,
     * so the caller can fall back to plain DriverManager connections.
     */
    HikariConnectionFactory(ClassLoader classLoader, String jdbcUrl, String driverClassName, Properties properties,
                            int maximumPoolSize, int minimumIdle, long connectionTimeout, long idleTimeout,
                            long maximumLifetime) throws ReflectiveOperationException {
        try {
            Class<?> configType = Class.forName("com.zaxxer.hikari.HikariConfig", true, classLoader);
            Object config = configType.getConstructor().newInstance();
            configType.getMethod("setJdbcUrl", String.class).invoke(config, jdbcUrl);
            configType.getMethod("setDriverClassName", String.class).invoke(config, driverClassName);
            configType.getMethod("setDataSourceProperties", Properties.class).invoke(config, properties);
            configType.getMethod("setMaximumPoolSize", int.class).invoke(config, maximumPoolSize);
            configType.getMethod("setMinimumIdle", int.class).invoke(config, minimumIdle);
            configType.getMethod("setConnectionTimeout", long.class).invoke(config, connectionTimeout);
            configType.getMethod("setIdleTimeout", long.class).invoke(config, idleTimeout);
            configType.getMethod("setMaxLifetime", long.class).invoke(config, maximumLifetime);
            Class<?> dataSourceType = Class.forName("com.zaxxer.hikari.HikariDataSource", true, classLoader);
            this.dataSource = (DataSource) dataSourceType.getConstructor(configType).newInstance(config);
        } catch (LinkageError error) {
            // HikariCP present but a dependency of it (such as SLF4J) missing counts as absent.
            throw new ClassNotFoundException("HikariCP could not be loaded", error);
        }
    }

    @Override
    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public void close() {
        try {
            ((Closeable) dataSource).close();
        } catch (IOException ignored) {
            // HikariDataSource.close throws nothing; only Closeable declares the exception.
        }
    }
}
