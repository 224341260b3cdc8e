// A stand-in of org.bukkit.event.player.PlayerInteractEvent so that DorleDex runs here.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/**
 * A player clicks with the held item, at a block or at the air. The use of the clicked block and
 * the use of the item are decided apart: cancelling denies both, and the event counts as
 * cancelled while the block use is denied, so a click at the air starts out cancelled.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private Event.Result useClickedBlock;
    private Event.Result useItemInHand;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
        this.useItemInHand = item == null ? Event.Result.DENY : Event.Result.DEFAULT;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    /** AIR when the hand is empty. */
    public Material getMaterial() {
        return item == null ? Material.AIR : item.getType();
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public Event.Result useInteractedBlock() {
        return useClickedBlock;
    }

    public Event.Result useItemInHand() {
        return useItemInHand;
    }

    public void setUseItemInHand(Event.Result useItemInHand) {
        this.useItemInHand = useItemInHand;
    }

    @Override
    public boolean isCancelled() {
        return useClickedBlock == Event.Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        useClickedBlock = cancel ? Event.Result.DENY : useClickedBlock == Event.Result.DENY ? Event.Result.DEFAULT : useClickedBlock;
        useItemInHand = cancel ? Event.Result.DENY : useItemInHand == Event.Result.DENY ? Event.Result.DEFAULT : useItemInHand;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
