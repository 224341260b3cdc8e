// Part of the host stand-in so that DorleDex runs here: the meta of an item stack.
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Name, lore, flags, model data, glint and persistent data; serializable with its item. Not
 * public, as the server's meta classes are not: callers reach it through ItemMeta and
 * StandInItemFactory.
 */
class StandInItemMeta implements ItemMeta, Serializable {
    private String displayName;
    private ArrayList<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private Boolean glintOverride;
    private StandInDataContainer data = new StandInDataContainer();

    /**
     * Heads get a skull meta, leather armour a leather meta, everything else a plain one.
     */
    public static StandInItemMeta forMaterial(Material material) {
        String name = material.name();
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) {
            return new StandInSkullMeta();
        }
        if (name.startsWith("LEATHER_")) {
            return new StandInLeatherArmorMeta();
        }
        return new StandInItemMeta();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    private boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /**
     * True when nothing is set, so the item counts as having no meta.
     */
    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty() && customModelData == null
                && glintOverride == null && data.isEmpty();
    }

    /**
     * The plain text shown after the material and amount of an item.
     */
    public String describe() {
        StringBuilder text = new StringBuilder();
        if (displayName != null) {
            text.append(" \"").append(Output.plain(displayName)).append('"');
        }
        if (hasLore()) {
            text.append(" [").append(String.join(" | ", lore.stream().map(Output::plain).toList())).append(']');
        }
        if (customModelData != null) {
            text.append(" model=").append(customModelData);
        }
        if (Boolean.TRUE.equals(glintOverride)) {
            text.append(" glint");
        }
        return text.toString();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && other instanceof StandInItemMeta that
                && Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
                && flags.equals(that.flags) && Objects.equals(customModelData, that.customModelData)
                && Objects.equals(glintOverride, that.glintOverride) && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, customModelData, glintOverride, data);
    }
}
