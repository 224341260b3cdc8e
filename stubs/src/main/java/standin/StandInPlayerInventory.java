// Part of the host stand-in so that DorleDex runs here: a player's own inventory.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * 36 storage slots (0-8 the hotbar), boots 36, leggings 37, chestplate 38, helmet 39, off hand 40.
 * The owner sees every slot that changes as "item: own <slot> ...".
 */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int BOOTS = 36;
    private static final int LEGGINGS = 37;
    private static final int CHESTPLATE = 38;
    private static final int HELMET = 39;
    /** The main hand holds the first hotbar slot; no client here scrolls the hotbar. */
    private static final int HELD_SLOT = 0;

    private final StandInPlayer owner;

    StandInPlayerInventory(StandInPlayer owner) {
        super(owner, 41, "", false);
        this.owner = owner;
    }

    @Override
    void changed(int slot, ItemStack now) {
        owner.show("item", "own " + slot + " " + describe(now));
        super.changed(slot, now);
    }

    @Override
    int storageSize() {
        return 36;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(HELD_SLOT);
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(HELD_SLOT, item);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    @Override
    public void setHelmet(ItemStack item) {
        setItem(HELMET, item);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public void setChestplate(ItemStack item) {
        setItem(CHESTPLATE, item);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    @Override
    public void setLeggings(ItemStack item) {
        setItem(LEGGINGS, item);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }
}
