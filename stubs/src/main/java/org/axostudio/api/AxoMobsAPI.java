// A stand-in of org.axostudio.api.AxoMobsAPI so that DorleDex runs here.
package org.axostudio.api;

import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import standin.AxoMobsPlugin;

/** AxoMobs' mobs: the configured ones by id, and spawning one. */
public final class AxoMobsAPI {
    private AxoMobsAPI() {}

    /** Display names by mob id. */
    public static Map<String, String> getAllMobs() {
        return plugin().mobs();
    }

    /** The display name of the mob, or null for an unknown id. */
    public static String getMob(String id) {
        return plugin().mobs().get(id);
    }

    /** Null for an unknown id. */
    public static AxoMobsPlugin.SpawnedMob spawnMob(String id, Location location, int level) {
        return plugin().spawn(id, location, level);
    }

    private static AxoMobsPlugin plugin() {
        return (AxoMobsPlugin) Bukkit.getPluginManager().getPlugin("AxoMobs");
    }
}
