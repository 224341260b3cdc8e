// A stand-in of org.bukkit.block.data.BlockData so that DorleDex runs here.
package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * A block type with its states, written as "minecraft:stone".
 */
public interface BlockData {

    Material getMaterial();

    String getAsString();
}
