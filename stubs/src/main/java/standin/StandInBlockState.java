// Part of the host stand-in so that DorleDex runs here: a snapshot of a block.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;

/**
 * The type of a block when the snapshot was taken.
 */
public class StandInBlockState implements BlockState {
    private final Block block;
    private final Material type;

    StandInBlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    static BlockState of(Block block, Material type) {
        return StandInBlock.TILE_ENTITIES.contains(type) ? new Tile(block, type) : new StandInBlockState(block, type);
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return type;
    }

    /**
     * The state of a block that keeps extra data.
     */
    static final class Tile extends StandInBlockState implements TileState {

        Tile(Block block, Material type) {
            super(block, type);
        }
    }
}
