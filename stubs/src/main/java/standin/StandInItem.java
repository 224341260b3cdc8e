// Part of the host stand-in so that DorleDex runs here: an item lying in the world.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * A dropped item stack.
 */
public final class StandInItem extends StandInEntity implements Item {
    private final ItemStack stack;

    StandInItem(Location location, ItemStack stack) {
        super(UUID.randomUUID(), "item", location, 0.25D, 0.25D);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }
}
