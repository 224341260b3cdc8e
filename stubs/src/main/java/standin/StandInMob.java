// Part of the host stand-in so that DorleDex runs here: a vanilla mob.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

/**
 * A mob that remembers its target.
 */
public final class StandInMob extends StandInLivingEntity implements Mob {
    private volatile LivingEntity target;

    StandInMob(Location location) {
        super(UUID.randomUUID(), "mob", location, 0.6D, 1.95D);
    }

    @Override
    public LivingEntity getTarget() {
        return target;
    }

    @Override
    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
