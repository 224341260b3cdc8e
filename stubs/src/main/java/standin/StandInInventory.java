// Part of the host stand-in so that DorleDex runs here: a chest-like inventory.
package standin;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots of item stacks; the players looking at it see every slot that changes.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;
    private final Set<StandInPlayer> viewers = ConcurrentHashMap.newKeySet();

    /**
     * @param size rows of nine, one to six
     */
    public StandInInventory(InventoryHolder holder, int size, String title) {
        this(holder, checkedSize(size), title, true);
    }

    StandInInventory(InventoryHolder holder, int size, String title, boolean checked) {
        this.holder = holder;
        this.title = title == null ? "" : title;
        this.slots = new ItemStack[size];
    }

    private static int checkedSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be 9, 18, 27, 36, 45 or 54, not " + size);
        }
        return size;
    }

    public String title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int slot) {
        // Returns the stored stack itself, so changing its amount alters the slot without any
        // viewer line, since only setItem calls changed.
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        ItemStack stored = item == null || item.getType().isAir() ? null : item.clone();
        ItemStack previous;
        synchronized (this) {
            previous = slots[slot];
            slots[slot] = stored;
        }
        if (stored == null ? previous != null : !stored.equals(previous)) {
            changed(slot, stored);
        }
    }

    /**
     * Tells the viewers what a slot holds now.
     */
    void changed(int slot, ItemStack now) {
        for (StandInPlayer viewer : viewers) {
            viewer.show("item", slot + " " + describe(now));
        }
    }

    static String describe(ItemStack item) {
        return item == null ? "empty" : item.toString();
    }

    /**
     * The slots addItem fills, from the first.
     */
    int storageSize() {
        return slots.length;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            // A null item fails here with a NullPointerException, where Bukkit's argument check
            // throws IllegalArgumentException.
            ItemStack item = items[index];
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack current = getItem(slot);
                if (current != null && current.isSimilar(item) && current.getAmount() < max) {
                    int moved = Math.min(remaining, max - current.getAmount());
                    ItemStack grown = current.clone();
                    grown.setAmount(current.getAmount() + moved);
                    setItem(slot, grown);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    int moved = Math.min(remaining, max);
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    setItem(slot, placed);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    void opened(StandInPlayer viewer) {
        viewers.add(viewer);
    }

    void closed(StandInPlayer viewer) {
        viewers.remove(viewer);
    }
}
