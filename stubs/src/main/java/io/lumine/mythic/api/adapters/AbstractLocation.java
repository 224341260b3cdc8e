// A stand-in of io.lumine.mythic.api.adapters.AbstractLocation so that DorleDex runs here.
package io.lumine.mythic.api.adapters;

import org.bukkit.Location;

/** MythicMobs' own location, holding the server's. */
public record AbstractLocation(Location location) {
}
