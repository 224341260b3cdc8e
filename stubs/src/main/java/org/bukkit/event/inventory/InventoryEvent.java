// A stand-in of org.bukkit.event.inventory.InventoryEvent so that DorleDex runs here.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * An event about an open inventory window.
 */
public abstract class InventoryEvent extends Event {
    private final InventoryView view;

    protected InventoryEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }

    /** The inventory shown at the top of the window. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }
}
