// A stand-in of the AxoMobs plugin so that DorleDex runs here.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A few configured mobs that spawn as stand-in mobs and stay tracked until untracked. Of the
 * parts that clean up after a mob, only the tracker exists here: the stand-in has no displays,
 * boss bars, abilities, generators, random spawns or leashes, so their getters give null.
 */
public final class AxoMobsPlugin extends JavaPlugin {
    private static final Map<String, String> MOBS = Map.of("fire_golem", "Fire Golem", "frost_spider", "Frost Spider");
    private final MobTracker mobTracker = new MobTracker();

    public Map<String, String> mobs() {
        return MOBS;
    }

    /** Null for an unknown id. */
    public SpawnedMob spawn(String id, Location location, int level) {
        if (!MOBS.containsKey(id)) {
            return null;
        }
        Mob entity = location.getWorld().spawn(location, Mob.class, mob -> { });
        SpawnedMob spawned = new SpawnedMob(id, level, entity);
        mobTracker.tracked.put(entity.getUniqueId(), spawned);
        getLogger().info("Spawned " + MOBS.get(id) + " (level " + level + ") as " + entity.getUniqueId());
        return spawned;
    }

    public MobTracker getMobTracker() {
        return mobTracker;
    }

    public Object getDisplayManager() {
        return null;
    }

    public Object getBossBarManager() {
        return null;
    }

    public Object getAbilityExecutor() {
        return null;
    }

    public Object getGeneratorManager() {
        return null;
    }

    public Object getRandomSpawnManager() {
        return null;
    }

    public Object getLeashTask() {
        return null;
    }

    /** The mobs AxoMobs looks after, by entity. */
    public static final class MobTracker {
        private final Map<UUID, SpawnedMob> tracked = new ConcurrentHashMap<>();

        public void untrack(UUID id) {
            tracked.remove(id);
        }

        public boolean tracks(UUID id) {
            return tracked.containsKey(id);
        }
    }

    /** One spawned AxoMobs mob. */
    public record SpawnedMob(String id, int level, LivingEntity entity) {
        public LivingEntity getEntity() {
            return entity;
        }
    }
}
