// A stand-in of org.bukkit.inventory.ItemStack so that DorleDex runs here.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemFactory;

/**
 * An amount of one material with optional meta. Serializable, so that object streams can store it.
 */
public class ItemStack implements Cloneable, Serializable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !StandInItemFactory.isEmpty(meta);
    }

    /**
     * A copy to change and set back; null for AIR, which has no meta.
     */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? StandInItemFactory.getItemMeta(type) : meta.clone();
    }

    /**
     * Stores a copy; null clears the meta.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /**
     * Same material and meta, whatever the amount.
     */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && hasItemMeta() == other.hasItemMeta()
                && (!hasItemMeta() || meta.equals(other.meta));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && amount == that.amount && isSimilar(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    /**
     * "STONE x2 "name" [lore | lines]" in plain text.
     */
    @Override
    public String toString() {
        return type.name() + " x" + amount + (hasItemMeta() ? StandInItemFactory.describe(meta) : "");
    }
}
