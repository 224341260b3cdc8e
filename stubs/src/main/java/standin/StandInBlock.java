// Part of the host stand-in so that DorleDex runs here: one block position of a stand-in world.
package standin;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/**
 * Reads and writes its block in the world's block map.
 */
public final class StandInBlock implements Block {
    /** Blocks that keep extra data (containers, signs, heads...). */
    static final Set<Material> TILE_ENTITIES = EnumSet.of(
            Material.BARREL,
            Material.BEACON,
            Material.BELL,
            Material.BLAST_FURNACE,
            Material.BREWING_STAND,
            Material.CHEST,
            Material.COMMAND_BLOCK,
            Material.COMPARATOR,
            Material.CREEPER_HEAD,
            Material.DISPENSER,
            Material.DRAGON_HEAD,
            Material.DROPPER,
            Material.ENCHANTING_TABLE,
            Material.ENDER_CHEST,
            Material.FURNACE,
            Material.HOPPER,
            Material.JUKEBOX,
            Material.LECTERN,
            Material.OAK_SIGN,
            Material.PIGLIN_HEAD,
            Material.PLAYER_HEAD,
            Material.RED_BED,
            Material.SHULKER_BOX,
            Material.SKELETON_SKULL,
            Material.SMOKER,
            Material.SPAWNER,
            Material.TRAPPED_CHEST,
            Material.WHITE_BED,
            Material.WITHER_SKELETON_SKULL,
            Material.ZOMBIE_HEAD);

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return getBlockData().getMaterial();
    }

    @Override
    public void setType(Material type) {
        setBlockData(type.createBlockData());
    }

    @Override
    public BlockData getBlockData() {
        return world.blockData(x, y, z);
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    /**
     * Blocks here have no physics, so both forms only store the data.
     */
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }

    @Override
    public boolean isPassable() {
        // Decided by whether the material is solid, unlike Bukkit, which checks the block's
        // collision shape in its current state.
        return !getType().isSolid();
    }

    @Override
    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    @Override
    public BlockState getState() {
        // Only materials listed in TILE_ENTITIES give a TileState, and never a type-specific state
        // such as a chest or sign state. Signs of other woods, beds of other colours and dyed
        // shulker boxes give a plain state here, unlike Bukkit, where they are tile entities too.
        return StandInBlockState.of(this, getType());
    }

    @Override
    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlock that && world == that.world && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getUID(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + "}";
    }
}
