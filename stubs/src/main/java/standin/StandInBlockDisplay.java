// Part of the host stand-in so that DorleDex runs here: a block display entity.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;

/**
 * A display entity that keeps the block it shows.
 */
public final class StandInBlockDisplay extends StandInDisplay implements BlockDisplay {
    private volatile BlockData block = new StandInBlockData(Material.AIR);

    StandInBlockDisplay(Location location) {
        super("block_display", location);
    }

    @Override
    public BlockData getBlock() {
        return block;
    }

    @Override
    public void setBlock(BlockData block) {
        this.block = block;
    }
}
