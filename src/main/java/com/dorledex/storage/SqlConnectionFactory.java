package com.dorledex.storage;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out connections whether or not a pool is available; each caller closes its connection.
 */
interface SqlConnectionFactory {

    Connection connection() throws SQLException;

    void close();
}
