// A stand-in of org.bukkit.block.Block so that DorleDex runs here.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * One block position of a world; reads and writes go to the world.
 */
public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    boolean isPassable();

    boolean isLiquid();

    BlockState getState();

    Block getRelative(BlockFace face);
}
