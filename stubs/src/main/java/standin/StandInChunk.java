// Part of the host stand-in so that DorleDex runs here: a loaded chunk of a stand-in world.
package standin;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * A chunk position; its entities are those of the world standing in it.
 */
public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(entity -> entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInChunk that && world == that.world && x == that.x && z == that.z;
    }

    @Override
    public int hashCode() {
        return world.getUID().hashCode() * 961 + x * 31 + z;
    }

    @Override
    public String toString() {
        return "Chunk{" + world.getName() + " " + x + " " + z + "}";
    }
}
