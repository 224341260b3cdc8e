// A stand-in of org.bukkit.event.block.BlockPistonEvent so that DorleDex runs here.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/**
 * A piston moves; the block is the piston, and the direction is where the moved blocks go.
 */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final BlockFace direction;
    private boolean cancelled;

    protected BlockPistonEvent(Block piston, BlockFace direction) {
        super(piston);
        this.direction = direction;
    }

    public BlockFace getDirection() {
        return direction;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
