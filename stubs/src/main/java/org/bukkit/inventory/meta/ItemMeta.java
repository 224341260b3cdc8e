// A stand-in of org.bukkit.inventory.meta.ItemMeta so that DorleDex runs here.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Name, lore, flags and stored data of an item.
 */
public interface ItemMeta extends PersistentDataHolder, Cloneable {

    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    List<String> getLore();

    void setLore(List<String> lore);

    void addItemFlags(ItemFlag... flags);

    /**
     * Null removes it.
     */
    void setCustomModelData(Integer data);

    /**
     * Null leaves the glint to the item's enchantments.
     */
    void setEnchantmentGlintOverride(Boolean override);

    ItemMeta clone();
}
