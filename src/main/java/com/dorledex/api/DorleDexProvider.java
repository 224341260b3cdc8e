package com.dorledex.api;

/**
 * Static access to the API for plugins that do not use Bukkit's services manager. Set while the
 * plugin is enabled and cleared when it disables.
 */
public final class DorleDexProvider {
    private static volatile DorleDexAPI api;

    private DorleDexProvider() {}

    public static void register(DorleDexAPI instance) {
        api = instance;
    }

    public static void unregister() {
        api = null;
    }

    /**
     * Throws IllegalStateException while the plugin is not enabled.
     */
    public static DorleDexAPI get() {
        DorleDexAPI current = api;
        if (current == null) {
            throw new IllegalStateException("The DorleDex API is not available; is the plugin enabled?");
        }
        return current;
    }
}
