// Part of the host stand-in so that DorleDex runs here: a boat that players ride.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;

/**
 * A vehicle whose riders move with it, when it is steered and when it is teleported with
 * RETAIN_PASSENGERS.
 */
public final class StandInVehicle extends StandInEntity implements Vehicle {
    StandInVehicle(Location location) {
        super(UUID.randomUUID(), "boat", location, 1.375D, 0.5625D);
    }

    @Override
    void place(Location target) {
        super.place(target);
        for (Entity passenger : getPassengers()) {
            ((StandInEntity) passenger).place(target);
        }
    }
}
