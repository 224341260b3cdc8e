package com.dorledex.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Fallback without HikariCP: a fresh connection per call, so there is nothing to close.
 */
final class DriverManagerConnectionFactory implements SqlConnectionFactory {
    private final String jdbcUrl;
    private final Properties properties;

    DriverManagerConnectionFactory(String jdbcUrl, Properties properties) {
        this.jdbcUrl = jdbcUrl;
        this.properties = properties;
    }

    @Override
    public Connection connection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl, properties);
    }

    @Override
    public void close() {
    }
}
