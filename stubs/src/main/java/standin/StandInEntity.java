// Part of the host stand-in so that DorleDex runs here: an entity living in a stand-in world.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.entity.TeleportFlag;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

/**
 * What every stand-in entity keeps: id, place, data, tags, glow and passengers.
 */
public abstract class StandInEntity implements Entity {
    private final UUID id;
    private final String kind;
    private final double width;
    private final double height;
    private final StandInDataContainer data = new StandInDataContainer();
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private volatile Location location;
    private volatile boolean glowing;
    private volatile boolean persistent = true;
    private volatile boolean removed;

    /**
     * @param kind the type printed when it spawns or goes, such as "mob"
     */
    protected StandInEntity(UUID id, String kind, Location location, double width, double height) {
        this.id = id;
        this.kind = kind;
        this.location = location.clone();
        this.width = width;
        this.height = height;
    }

    public String kind() {
        return kind;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    StandInWorld world() {
        return (StandInWorld) location.getWorld();
    }

    /**
     * Moves without firing anything; players and other entities both end up here.
     */
    void place(Location target) {
        StandInWorld from = world();
        location = target.clone();
        if (!removed) {
            arrived(from);
        }
    }

    /**
     * Follows the entity into another world and loads the chunk it stands in.
     */
    void arrived(StandInWorld from) {
        if (from != world()) {
            from.forget(this);
            world().add(this);
        }
        world().load(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public boolean teleport(Location target) {
        return teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        return teleport(target, new TeleportFlag[0]);
    }

    /**
     * An entity that carries riders is refused unless RETAIN_PASSENGERS is given, as on Paper 1.21.
     */
    @Override
    public boolean teleport(Location target, TeleportFlag... flags) {
        if (removed || !passengers.isEmpty() && !List.of(flags).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS)) {
            return false;
        }
        place(target);
        return true;
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        return passenger != this && !passengers.contains(passenger) && passengers.add(passenger);
    }

    /** The passenger gets off, staying where it is. */
    void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    /**
     * Centred on the feet, as wide as the entity on x and z.
     */
    @Override
    public BoundingBox getBoundingBox() {
        Location at = location;
        double half = width / 2D;
        return new BoundingBox(at.getX() - half, at.getY(), at.getZ() - half,
                at.getX() + half, at.getY() + height, at.getZ() + half);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    /**
     * Takes it out of its world once.
     */
    @Override
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        world().forget(this);
        Output.line("entity removed " + kind + " " + Output.shortId(id) + " " + Output.position(location));
    }

    boolean isRemoved() {
        return removed;
    }

    @Override
    public boolean isValid() {
        return !removed && !isDead();
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    /**
     * Only players read messages.
     */
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    @Override
    public String toString() {
        return kind + "{" + Output.shortId(id) + " " + Output.position(location) + "}";
    }
}
