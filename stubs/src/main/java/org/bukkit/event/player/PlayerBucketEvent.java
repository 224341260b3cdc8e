// A stand-in of org.bukkit.event.player.PlayerBucketEvent so that DorleDex runs here.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A player uses a bucket on a block; cancelled, neither the block nor the bucket change.
 */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private boolean cancelled;

    protected PlayerBucketEvent(Player who, Block block) {
        super(who);
        this.block = block;
    }

    /** The block the liquid is placed in or taken from. */
    public Block getBlock() {
        return block;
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
