package com.dorledex.storage;

/**
 * Supplies the class loader that holds the JDBC driver and HikariCP. Both are packed into the
 * plugin jar, so the plugin's own loader sees them and nothing is fetched at run time.
 */
public final class ExternalLibraryManager {

    public ClassLoader loadLibraries() {
        return ExternalLibraryManager.class.getClassLoader();
    }

    /**
     * The plugin's own loader belongs to the server, so there is nothing of ours to release.
     */
    public void close() {
    }
}
