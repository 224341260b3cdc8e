// Part of the host stand-in so that DorleDex runs here: an open inventory window.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The opened inventory on top and the player's below. Raw slots past the top run through the
 * player's storage (9-35), then the hotbar (0-8).
 */
public final class StandInInventoryView implements InventoryView {
    private final StandInPlayer player;
    private final Inventory top;
    private volatile ItemStack cursor;

    StandInInventoryView(StandInPlayer player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return top instanceof StandInInventory inventory ? inventory.title() : "";
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= top.getSize() + 36) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int below = rawSlot - top.getSize();
        return below < 27 ? below + 9 : below - 27;
    }

    @Override
    public ItemStack getCursor() {
        ItemStack held = cursor;
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    @Override
    public void setCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }
}
