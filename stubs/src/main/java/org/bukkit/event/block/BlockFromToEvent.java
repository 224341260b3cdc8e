// A stand-in of org.bukkit.event.block.BlockFromToEvent so that DorleDex runs here.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * A liquid flows, or a dragon egg teleports, from one block into another.
 */
public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block to;
    private boolean cancelled;

    public BlockFromToEvent(Block block, Block toBlock) {
        super(block);
        this.to = toBlock;
    }

    public Block getToBlock() {
        return to;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
