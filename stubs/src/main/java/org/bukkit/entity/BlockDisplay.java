// A stand-in of org.bukkit.entity.BlockDisplay so that DorleDex runs here.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/**
 * A display entity that shows a block.
 */
public interface BlockDisplay extends Display {

    BlockData getBlock();

    void setBlock(BlockData block);
}
