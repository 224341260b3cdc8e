// A stand-in of org.bukkit.block.TileState so that DorleDex runs here.
package org.bukkit.block;

/**
 * The state of a block that carries extra data (chest, sign, head...), which walls must not replace.
 */
public interface TileState extends BlockState {
}
