// Part of the host stand-in so that DorleDex runs here: where item stacks get and read their meta.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The one public way into the stand-in's item meta, whose classes are not public.
 */
public final class StandInItemFactory {
    private StandInItemFactory() {
    }

    public static ItemMeta getItemMeta(Material material) {
        return StandInItemMeta.forMaterial(material);
    }

    /**
     * True when nothing is set, so the item counts as having no meta.
     */
    public static boolean isEmpty(ItemMeta meta) {
        return ((StandInItemMeta) meta).isEmpty();
    }

    /**
     * The plain text shown after the material and amount of an item.
     */
    public static String describe(ItemMeta meta) {
        return ((StandInItemMeta) meta).describe();
    }
}
