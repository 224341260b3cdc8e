// A stand-in of org.bukkit.inventory.meta.LeatherArmorMeta so that DorleDex runs here.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

/**
 * The meta of dyeable leather armour.
 */
public interface LeatherArmorMeta extends ItemMeta {

    Color getColor();

    /**
     * Null restores the default leather colour.
     */
    void setColor(Color color);
}
