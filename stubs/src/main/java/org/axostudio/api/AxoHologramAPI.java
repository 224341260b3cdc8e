// A stand-in of org.axostudio.api.AxoHologramAPI so that DorleDex runs here.
package org.axostudio.api;

import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import standin.AxoHologramPlugin;

/** AxoHologram's holograms by name. */
public final class AxoHologramAPI {
    private AxoHologramAPI() {}

    /** Replaces a hologram of the same name. */
    public static void createHologram(String name, Location location, List<String> lines) {
        plugin().create(name, location, lines);
    }

    public static void updateHologram(String name, List<String> lines) {
        plugin().update(name, lines);
    }

    public static void deleteHologram(String name) {
        plugin().delete(name);
    }

    private static AxoHologramPlugin plugin() {
        return (AxoHologramPlugin) Bukkit.getPluginManager().getPlugin("AxoHologram");
    }
}
