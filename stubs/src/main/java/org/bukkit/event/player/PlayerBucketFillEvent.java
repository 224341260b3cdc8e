// A stand-in of org.bukkit.event.player.PlayerBucketFillEvent so that DorleDex runs here.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * A player fills a bucket from a block.
 */
public class PlayerBucketFillEvent extends PlayerBucketEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerBucketFillEvent(Player who, Block block) {
        super(who, block);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
