// A stand-in of org.bukkit.block.BlockState so that DorleDex runs here.
package org.bukkit.block;

import org.bukkit.Material;

/**
 * A snapshot of a block.
 */
public interface BlockState {

    Block getBlock();

    Material getType();
}
