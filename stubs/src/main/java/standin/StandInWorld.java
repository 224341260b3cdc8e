// Part of the host stand-in so that DorleDex runs here: a world held in memory.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * An empty world: a block map that is AIR wherever nothing was set, chunks that load when
 * something touches them, and the entities and players in it.
 */
public final class StandInWorld implements World {
    /** Chunks around a player that count as loaded, in each direction. */
    static final int VIEW_RADIUS = 2;
    private static final BlockData AIR = new StandInBlockData(Material.AIR);

    private final String name;
    /** Kept from its name, as a server keeps a world's id on disk: KOTHs saved in a run find their world again. */
    private final UUID uid;
    private final Map<BlockKey, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    private final Map<UUID, StandInEntity> entities = new ConcurrentHashMap<>();
    private final Set<StandInPlayer> players = ConcurrentHashMap.newKeySet();
    private final AtomicInteger saves = new AtomicInteger();

    public StandInWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        load(x >> 4, z >> 4);
        return new StandInBlock(this, x, y, z);
    }

    BlockData blockData(int x, int y, int z) {
        return blocks.getOrDefault(new BlockKey(x, y, z), AIR);
    }

    /**
     * Stores the block and prints it when it changed.
     */
    void setBlockData(int x, int y, int z, BlockData data) {
        load(x >> 4, z >> 4);
        BlockKey key = new BlockKey(x, y, z);
        BlockData previous = data.getMaterial().isAir() ? blocks.remove(key) : blocks.put(key, data);
        if (!data.equals(previous == null ? AIR : previous)) {
            Output.line("block " + name + " " + x + " " + y + " " + z + " " + data.getMaterial());
        }
    }

    /**
     * The minimum height when the column is empty.
     */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        load(x >> 4, z >> 4);
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (blocks.containsKey(new BlockKey(x, y, z))) {
                return y;
            }
        }
        return getMinHeight();
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(chunkKey(x, z));
    }

    /**
     * Loads a chunk once and fires ChunkLoadEvent for it; chunks never unload here.
     */
    StandInChunk load(int x, int z) {
        StandInChunk[] created = new StandInChunk[1];
        StandInChunk chunk = chunks.computeIfAbsent(chunkKey(x, z), key -> created[0] = new StandInChunk(this, x, z));
        if (created[0] != null) {
            call(new ChunkLoadEvent(chunk, true));
        }
        return chunk;
    }

    void loadAround(Location location) {
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        for (int dx = -VIEW_RADIUS; dx <= VIEW_RADIUS; dx++) {
            for (int dz = -VIEW_RADIUS; dz <= VIEW_RADIUS; dz++) {
                load(cx + dx, cz + dz);
            }
        }
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities.values());
        all.addAll(players);
        return all;
    }

    void enter(StandInPlayer player) {
        players.add(player);
    }

    void leave(StandInPlayer player) {
        players.remove(player);
    }

    void add(StandInEntity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    void forget(StandInEntity entity) {
        entities.remove(entity.getUniqueId());
    }

    /**
     * Counts the saves; the blocks already live in memory only.
     */
    @Override
    public void save() {
        saves.incrementAndGet();
    }

    public int saves() {
        return saves.get();
    }

    /**
     * Mob (and LivingEntity) gives a mob, BlockDisplay (and Display) a block display, TextDisplay a
     * text display, Vehicle a boat; items come from dropItemNaturally.
     */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        StandInEntity entity;
        Location at = location.clone();
        at.setWorld(this);
        if (type.isAssignableFrom(StandInMob.class)) {
            entity = new StandInMob(at);
        } else if (type.isAssignableFrom(StandInBlockDisplay.class)) {
            entity = new StandInBlockDisplay(at);
        } else if (type.isAssignableFrom(StandInTextDisplay.class)) {
            entity = new StandInTextDisplay(at);
        } else if (type.isAssignableFrom(StandInVehicle.class)) {
            entity = new StandInVehicle(at);
        } else {
            throw new IllegalArgumentException("Cannot spawn " + type.getName());
        }
        T typed = type.cast(entity);
        if (function != null) {
            function.accept(typed);
        }
        spawned(entity);
        return typed;
    }

    private void spawned(StandInEntity entity) {
        load(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4);
        add(entity);
        Output.line("entity spawned " + entity.kind() + " " + Output.shortId(entity.getUniqueId()) + " "
                + Output.position(entity.getLocation()));
    }

    /**
     * Reaches every player in this world.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        for (StandInPlayer player : players) {
            player.spawnParticle(particle, location.getX(), location.getY(), location.getZ(), count,
                    offsetX, offsetY, offsetZ, extra, null);
        }
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        StandInItem dropped = new StandInItem(at, item.clone());
        spawned(dropped);
        return dropped;
    }

    /**
     * Fires an event when a server runs; a world used on its own fires nothing.
     */
    static void call(Event event) {
        if (Bukkit.getServer() != null) {
            Bukkit.getPluginManager().callEvent(event);
        }
    }

    private static long chunkKey(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }

    private record BlockKey(int x, int y, int z) {
    }
}
