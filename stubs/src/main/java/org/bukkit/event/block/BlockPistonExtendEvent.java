// A stand-in of org.bukkit.event.block.BlockPistonExtendEvent so that DorleDex runs here.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

/**
 * A piston pushes blocks; cancelled, nothing moves.
 */
public class BlockPistonExtendEvent extends BlockPistonEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Block> blocks;

    public BlockPistonExtendEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston, direction);
        this.blocks = List.copyOf(blocks);
    }

    /** The blocks that move, each before its step. */
    public List<Block> getBlocks() {
        return blocks;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
