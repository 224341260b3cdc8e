// A stand-in of org.bukkit.event.inventory.InventoryClickEvent so that DorleDex runs here.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A player clicks a slot of an open window. The raw slot counts through the whole window, top
 * inventory first; the view tells which inventory and local slot it is.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return getView().convertSlot(rawSlot);
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    /** The item the player holds on the cursor. */
    public ItemStack getCursor() {
        return getView().getCursor();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
