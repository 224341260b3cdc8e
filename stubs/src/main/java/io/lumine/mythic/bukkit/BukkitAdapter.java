// A stand-in of io.lumine.mythic.bukkit.BukkitAdapter so that DorleDex runs here.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.api.adapters.AbstractLocation;
import org.bukkit.Location;

/** Turns server types into MythicMobs' own. */
public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static AbstractLocation adapt(Location location) {
        return new AbstractLocation(location.clone());
    }
}
