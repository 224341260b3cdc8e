// A stand-in of MythicMobs' mob manager so that DorleDex runs here.
package standin;

import io.lumine.mythic.api.adapters.AbstractLocation;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

/** A few configured mobs that spawn as stand-in mobs, and the ones alive now. */
public final class MythicMobManager {
    private static final List<String> MOB_NAMES = List.of("SkeletalKnight", "SkeletalMinion");
    private final Map<UUID, ActiveMob> activeMobs = new ConcurrentHashMap<>();
    private final Logger logger;

    public MythicMobManager(Logger logger) {
        this.logger = logger;
    }

    public Collection<String> getMobNames() {
        return MOB_NAMES;
    }

    /** The configured mob of that exact name; the stand-in's definition is the name itself. */
    public Optional<String> getMythicMob(String name) {
        return MOB_NAMES.contains(name) ? Optional.of(name) : Optional.empty();
    }

    /** Null for an unknown name. */
    public ActiveMob spawnMob(String name, AbstractLocation location, double level) {
        if (!MOB_NAMES.contains(name)) {
            return null;
        }
        Location at = location.location();
        Mob entity = at.getWorld().spawn(at, Mob.class, mob -> { });
        ActiveMob active = new ActiveMob(entity);
        activeMobs.put(entity.getUniqueId(), active);
        logger.info("Spawned " + name + " (level " + level + ") as " + entity.getUniqueId());
        return active;
    }

    public Optional<ActiveMob> getActiveMob(UUID id) {
        return Optional.ofNullable(activeMobs.get(id));
    }

    /** A spawned mob as MythicMobs keeps it. */
    public final class ActiveMob {
        private final MobEntity entity;

        ActiveMob(LivingEntity entity) {
            this.entity = new MobEntity(entity);
        }

        public MobEntity getEntity() {
            return entity;
        }

        /** Takes the mob out of its world and out of the active mobs. */
        public void remove() {
            activeMobs.remove(entity.entity().getUniqueId());
            entity.entity().remove();
        }
    }

    /** MythicMobs' wrapper of the server's entity. */
    public record MobEntity(LivingEntity entity) {
        public LivingEntity getBukkitEntity() {
            return entity;
        }
    }
}
