// A stand-in of org.bukkit.event.vehicle.VehicleEvent so that DorleDex runs here.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

/**
 * An event about one vehicle.
 */
public abstract class VehicleEvent extends Event {
    private final Vehicle vehicle;

    protected VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public final Vehicle getVehicle() {
        return vehicle;
    }
}
