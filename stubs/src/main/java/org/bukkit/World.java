// A stand-in of org.bukkit.World so that DorleDex runs here.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A named world with its blocks, chunks and entities.
 */
public interface World {

    UUID getUID();

    String getName();

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    /**
     * The y of the highest non-air block in the column.
     */
    int getHighestBlockYAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    List<Player> getPlayers();

    /**
     * Every live entity in the world, players included.
     */
    List<Entity> getEntities();

    void save();

    /**
     * The consumer runs before the entity joins the world.
     */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    Item dropItemNaturally(Location location, ItemStack item);
}
