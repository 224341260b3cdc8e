// A stand-in of org.bukkit.entity.Entity so that DorleDex runs here.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.entity.TeleportFlag;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;

/**
 * Anything that lives in a world: players, mobs, display entities, dropped items.
 */
public interface Entity extends CommandSender, PersistentDataHolder {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    /**
     * Paper's teleport; with RETAIN_PASSENGERS an entity that carries riders takes them along.
     */
    boolean teleport(Location location, TeleportFlag... flags);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    BoundingBox getBoundingBox();

    boolean isGlowing();

    void setGlowing(boolean glowing);

    boolean isPersistent();

    void setPersistent(boolean persistent);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    void remove();

    /**
     * Alive and still in its world.
     */
    boolean isValid();

    boolean isDead();
}
