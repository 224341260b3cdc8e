// A stand-in of org.bukkit.event.player.PlayerBucketEmptyEvent so that DorleDex runs here.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * A player empties a bucket into a block.
 */
public class PlayerBucketEmptyEvent extends PlayerBucketEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerBucketEmptyEvent(Player who, Block block) {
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
