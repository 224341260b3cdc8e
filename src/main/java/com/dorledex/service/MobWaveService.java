package com.dorledex.service;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.hook.AxoMobsHook;
import com.dorledex.hook.MythicMobsHook;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.DifficultySettings;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.model.WorldPosition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;
import com.dorledex.util.SoundResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Optional mob waves for KOTHs.
 * <p>
 * Runs a repeating task at the KOTH center for every KOTH that has difficulty enabled. It
 * periodically spawns vanilla, AxoMobs or MythicMobs monsters at the KOTH's mob spawn points, or
 * inside the zone when none are set, tagged with persistent data keys so they can be identified
 * and cleaned up later, also after a restart.
 */
public final class MobWaveService implements Listener {

    private final Plugin plugin;
    private final ConfigManager configManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    private final KothManager kothManager;
    private final AxoMobsHook axoMobs;
    private final MythicMobsHook mythicMobs;
    private final NamespacedKey mobKey;
    private final NamespacedKey kothKey;

    /**
     * One entry per KOTH id. Having an entry means the KOTH's waves run.
     */
    private final Map<String, DifficultyState> states = new ConcurrentHashMap<>();

    public MobWaveService(Plugin plugin, ConfigManager configManager, PluginScheduler scheduler, TextService textService, KothManager kothManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.textService = textService;
        this.scheduler = scheduler;
        this.kothManager = kothManager;
        this.axoMobs = new AxoMobsHook(configManager.logger());
        this.mythicMobs = new MythicMobsHook(configManager.logger());
        this.mobKey = new NamespacedKey(plugin, "koth_difficulty_mob");
        this.kothKey = new NamespacedKey(plugin, "koth_difficulty_koth_id");
    }

    /**
     * Wave mobs are saved with their chunks, so a crash, or a stop that could not remove them,
     * leaves them in the world. Those in loaded chunks go now, the others when their chunk loads.
     */
    public void initialize() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                checkLoadedMob(entity);
            }
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) {
            checkLoadedMob(entity);
        }
    }

    /**
     * Starts the scheduler task for a KOTH, if it has difficulty enabled.
     * May be called more than once; the previous task is cancelled first.
     */
    public void start(Koth koth) {
        if (koth == null || !settings(koth).enabled()) {
            return;
        }
        // Cancels any earlier task for this KOTH. This also removes its tracked mobs when
        // remove-on-koth-end is on.
        stop(koth);
        Location center = koth.center() == null ? null : koth.center().toLocation();
        // Without a usable center no state is stored, so no waves run.
        if (center == null || center.getWorld() == null) {
            return;
        }
        DifficultySettings settings = settings(koth);
        // The clock counts one-second checks. A 30-second first delay means the first wave fires
        // on the 30th check in which the KOTH runs.
        DifficultyState state = new DifficultyState(new WaveClock(settings.firstDelay()));
        states.put(koth.id(), state);
        // Delay and period of 20 ticks give one check per second at 20 TPS. Each tick looks the
        // state up by id, so once stop removes it, a tick that still runs returns at once.
        state.task = scheduler.runAtLocationTimer(center, () -> tick(koth.id()), 20L, 20L);
    }

    public void stop(Koth koth) {
        if (koth == null) {
            return;
        }
        DifficultyState state = states.remove(koth.id());
        if (state != null) {
            if (state.task != null) {
                state.task.cancel();
            }
            // Defaults to true. shutdown removes mobs whatever this setting says.
            if (configManager.config().getBoolean("difficulty.mobs.remove-on-koth-end", true)) {
                cleanSpawnedMobs(state);
            }
        }
    }

    public void shutdown() {
        for (DifficultyState state : states.values()) {
            if (state.task != null) {
                state.task.cancel();
            }
            cleanSpawnedMobs(state);
        }
        states.clear();
    }

    private boolean isDifficultyMob(Entity entity) {
        if (entity == null) {
            return false;
        }
        // A difficulty mob is any entity that carries the byte tag, whatever its value.
        return entity.getPersistentDataContainer().has(mobKey, PersistentDataType.BYTE);
    }

    private String mobKothId(Entity entity) {
        if (entity == null) {
            return null;
        }
        // Returns null for entities without the KOTH id tag.
        return entity.getPersistentDataContainer().get(kothKey, PersistentDataType.STRING);
    }

    /**
     * A wave mob of a KOTH whose waves run is counted again, since purgeInvalidMobs dropped it
     * while its chunk was unloaded. Any other wave mob is a leftover of an earlier run, removed
     * unless remove-on-koth-end is off.
     */
    private void checkLoadedMob(Entity entity) {
        if (!isDifficultyMob(entity)) {
            return;
        }
        String kothId = mobKothId(entity);
        DifficultyState state = kothId == null ? null : states.get(kothId);
        if (state != null) {
            state.spawnedMobs.add(entity.getUniqueId());
        } else if (configManager.config().getBoolean("difficulty.mobs.remove-on-koth-end", true)) {
            removeMob(entity);
        }
    }

    /**
     * The global "difficulty" section with the KOTH's overrides on top, read on every use, so
     * menu edits made during a run apply from the next check.
     */
    private DifficultySettings settings(Koth koth) {
        return DifficultySettings.resolve(configManager.config().getConfigurationSection("difficulty"), koth.difficultyOverrides());
    }

    private void tick(String kothId) {
        DifficultyState state = states.get(kothId);
        Koth koth = kothManager.find(kothId).orElse(null);
        if (state == null || koth == null) {
            return;
        }
        // Skipped ticks do not move the clock, so a wave that was close when the KOTH paused
        // comes that much later after it resumes.
        if (koth.paused() || koth.status() == KothStatus.PAUSED || koth.status() == KothStatus.INACTIVE
                || koth.status() == KothStatus.FINISHED || koth.status() == KothStatus.STOPPED) {
            return;
        }
        DifficultySettings settings = settings(koth);
        // Mobs may have been disabled after start; that holds the clock like a pause. After a wave
        // the clock reloads from the interval, so waves come "mobs.interval" seconds apart.
        if (state.clock.tick(settings.mobsEnabled(), settings.interval())) {
            spawnMobWave(koth, state, settings);
        }
    }

    private void spawnMobWave(Koth koth, DifficultyState state, DifficultySettings settings) {
        Location center = koth.center() == null ? null : koth.center().toLocation();
        if (center == null || center.getWorld() == null) {
            return;
        }

        // Purge dead/invalid mobs from the tracked set to keep counting only living mobs
        purgeInvalidMobs(state, center.getWorld());

        int currentAlive = state.spawnedMobs.size();
        int maxAllowed = settings.maxAlive();
        // Caps the wave at the free room under the alive limit. With max 10, 8 alive and 5 per
        // wave, 2 spawn. If more are alive than allowed, max(0, ...) keeps this at zero, and the
        // wave does not count, so the next one keeps its size and level.
        int wave = state.clock.nextWave();
        int toSpawn = Math.min(settings.waveAmount(wave), Math.max(0, maxAllowed - currentAlive));
        if (toSpawn <= 0) {
            return;
        }
        int level = settings.waveLevel(wave);

        List<String> pool = resolveMobTypes(settings.strings("mobs.types", List.of()));

        Random random = ThreadLocalRandom.current();
        int spawnedCount = 0;
        for (int i = 0; i < toSpawn; i++) {
            Location spawnLoc = findSpawnLocation(koth, random);
            if (spawnLoc == null) {
                // Spawns within 2 blocks of the center on x and z, at the center's height.
                spawnLoc = center.clone().add((random.nextDouble() - 0.5) * 4.0, 0.0, (random.nextDouble() - 0.5) * 4.0);
            }
            String type = pool.get(random.nextInt(pool.size()));
            try {
                Entity entity = spawnMob(koth, type, spawnLoc, level);
                if (entity != null) {
                    state.spawnedMobs.add(entity.getUniqueId());
                    spawnedCount++;
                    spawnLoc.getWorld().spawnParticle(Particle.FLAME, spawnLoc.clone().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.05);
                }
            } catch (Exception exception) {
                // Spawning may fail for some entity types or worlds; continue with the rest
            }
        }
        // The alert reports how many actually spawned, which can be fewer than toSpawn when spawns
        // fail. Only a wave in which something spawned counts for the next wave's size and level.
        if (spawnedCount > 0) {
            state.clock.spawned();
            broadcastWaveAlert(koth, spawnedCount);
        }
    }

    /**
     * "axomobs:<id>" and "mythicmobs:<id>" come from those plugins at the wave's level, and
     * "vanilla:<TYPE>" is a plain entity, to which the level does not apply. Returns null when no
     * mob spawned.
     */
    private Entity spawnMob(Koth koth, String type, Location spawnLoc, int level) {
        if (type.startsWith("axomobs:") || type.startsWith("mythicmobs:")) {
            LivingEntity custom = type.startsWith("axomobs:")
                    ? axoMobs.spawn(type.substring("axomobs:".length()), spawnLoc, level)
                    : mythicMobs.spawn(type.substring("mythicmobs:".length()), spawnLoc, level);
            // Custom mobs are already in the world when they are tagged.
            if (custom != null) {
                tag(custom, koth);
            }
            return custom;
        }
        EntityType entityType = EntityType.valueOf(type.substring("vanilla:".length()));
        // The spawn callback runs before the entity enters the world, so both tags are already set
        // when other listeners first see the mob.
        return spawnLoc.getWorld().spawn(spawnLoc, entityType.getEntityClass(), spawned -> {
            tag(spawned, koth);
            if (spawned instanceof Mob mob) {
                // One hour of fire resistance (72000 ticks) without ambient flag or
                // particles keeps undead waves from burning in daylight during a capture.
                mob.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 72000, 0, false, false));
            }
        });
    }

    private void tag(Entity entity, Koth koth) {
        entity.getPersistentDataContainer().set(mobKey, PersistentDataType.BYTE, (byte) 1);
        entity.getPersistentDataContainer().set(kothKey, PersistentDataType.STRING, koth.id());
    }

    private void broadcastWaveAlert(Koth koth, int count) {
        String message = configManager.config().getString("difficulty.mobs.messages.wave-spawned", "<red>¡Una oleada de <count> monstruos ha aparecido para proteger el KOTH!");
        String soundName = configManager.config().getString("difficulty.mobs.sounds.wave-spawned", "ENTITY_WITHER_SKELETON_AMBIENT 1 0.8");
        SoundCue sound = parseSound(soundName);
        PlaceholderContext context = PlaceholderContext.builder().koth(koth).value("count", String.valueOf(count)).build();
        
        for (Player player : playersAroundOrInZone(koth)) {
            // Each player's message and sound run on that player's entity scheduler.
            scheduler.runEntity(player, () -> {
                textService.send(player, message, context);
                if (sound != null) {
                    player.playSound(player.getLocation(), sound.sound(), sound.volume(), sound.pitch());
                }
            });
        }
    }

    /**
     * Online participants come first, in any world. After them come players standing in the
     * region's world and inside the region who are not already listed. The contains check keeps
     * each player once.
     */
    private List<Player> playersAroundOrInZone(Koth koth) {
        List<Player> result = new ArrayList<>();
        CuboidRegion region = koth.region();
        // Prioritize participants
        for (UUID uuid : koth.participants().keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                result.add(player);
            }
        }
        // If there is a region, also include players inside it, even if they are not participants
        if (region != null && region.worldName() != null) {
            World world = Bukkit.getWorld(region.worldName());
            if (world != null) {
                for (Player player : world.getPlayers()) {
                    if (!result.contains(player) && region.contains(player.getLocation())) {
                        result.add(player);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Picks one of the KOTH's mob spawn points at random. Without one whose world is loaded, it
     * calculates a random spawn location inside the KOTH region, or
     * near the center if there is no region. Places it just above the
     * highest solid block found in the chosen column.
     */
    private Location findSpawnLocation(Koth koth, Random random) {
        List<WorldPosition> spawns = koth.mobSpawns();
        Location point = spawns.isEmpty() ? null : spawns.get(random.nextInt(spawns.size())).toLocation();
        if (point != null && point.getWorld() != null) {
            return point;
        }
        CuboidRegion region = koth.region();
        Location center = koth.center() == null ? null : koth.center().toLocation();
        if (center == null || center.getWorld() == null) {
            return null;
        }
        World world = center.getWorld();

        if (region == null) {
            // Without a region the mob spawns within 3 blocks of the center on x and z, one block
            // above the highest block there.
            double x = center.getX() + (random.nextDouble() - 0.5) * 6.0;
            double z = center.getZ() + (random.nextDouble() - 0.5) * 6.0;
            int y = world.getHighestBlockYAt((int) Math.floor(x), (int) Math.floor(z));
            return new Location(world, x, y + 1, z);
        }

        // Normalizes corners so a region stored with swapped min and max still works.
        int minX = Math.min(region.minX(), region.maxX());
        int maxX = Math.max(region.minX(), region.maxX());
        int minZ = Math.min(region.minZ(), region.maxZ());
        int maxZ = Math.max(region.minZ(), region.maxZ());
        int minY = Math.min(region.minY(), region.maxY());
        int maxY = Math.max(region.minY(), region.maxY());

        // Bounds are inclusive. With minX 10 and maxX 14, nextInt(5) gives 10 to 14.
        int x = minX + (maxX > minX ? random.nextInt(maxX - minX + 1) : 0);
        int z = minZ + (maxZ > minZ ? random.nextInt(maxZ - minZ + 1) : 0);
        // If the column has no solid block within the zone, the mob spawns at the zone's floor
        // height.
        int y = minY;

        // Scan from top to bottom within the zone for the first solid block and spawn just above it
        for (int checkY = maxY; checkY >= minY; checkY--) {
            Block block = world.getBlockAt(x, checkY, z);
            if (block.getType().isSolid()) {
                y = checkY + 1;
                break;
            }
        }
        // The 0.5 offsets place the mob in the middle of the block.
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    private void purgeInvalidMobs(DifficultyState state, World world) {
        // Entities the server cannot currently find, or that are dead or invalid, stop counting
        // toward the alive limit.
        state.spawnedMobs.removeIf(uuid -> {
            Entity entity = Bukkit.getEntity(uuid);
            return entity == null || !entity.isValid() || entity.isDead();
        });
    }

    private void cleanSpawnedMobs(DifficultyState state) {
        // The set is cleared at once, so these mobs stop being tracked even before they are
        // removed.
        for (UUID uuid : state.spawnedMobs) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                removeMob(entity);
            }
        }
        state.spawnedMobs.clear();
    }

    /**
     * Both hooks do nothing for a UUID that is not one of their mobs, so the mob's source need not
     * be stored. Removes directly only on the main thread without Folia. Otherwise the removal is
     * scheduled on the entity, and it is skipped once the plugin is disabled; initialize or the
     * chunk load then removes the mob on the next start.
     */
    private void removeMob(Entity entity) {
        Runnable removal = () -> {
            axoMobs.cleanup(entity.getUniqueId());
            mythicMobs.cleanup(entity.getUniqueId());
            entity.remove();
        };
        if (!scheduler.isFolia() && Bukkit.isPrimaryThread()) {
            removal.run();
        } else if (plugin.isEnabled()) {
            scheduler.runEntity(entity, removal);
        }
    }

    /**
     * Entries keep the menu's form: "vanilla:<TYPE>", "axomobs:<id>" and "mythicmobs:<id>". A
     * bare name counts as vanilla.
     */
    private List<String> resolveMobTypes(List<String> configured) {
        List<String> types = new ArrayList<>();
        for (String raw : configured) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            String entry = raw.trim();
            // Custom ids are checked by their plugin at spawn time, which warns once per unknown
            // id.
            if (entry.startsWith("axomobs:") || entry.startsWith("mythicmobs:")) {
                types.add(entry);
                continue;
            }
            try {
                // Names match enum constants without regard to case. Only living, spawnable types
                // are kept. Unknown names are skipped, and if none remain the default three are
                // used.
                EntityType type = EntityType.valueOf((entry.startsWith("vanilla:") ? entry.substring("vanilla:".length()) : entry).toUpperCase(Locale.ROOT));
                if (type.isAlive() && type.isSpawnable()) {
                    types.add("vanilla:" + type.name());
                }
            } catch (IllegalArgumentException ignored) {
                // Ignore unknown entity types
            }
        }
        return types.isEmpty() ? List.of("vanilla:ZOMBIE", "vanilla:SKELETON", "vanilla:SPIDER") : types;
    }

    private SoundCue parseSound(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Format is "NAME [volume] [pitch]". "ENTITY_WITHER_SKELETON_AMBIENT 1 0.8" gives volume
        // 1.0 and pitch 0.8. An unparsable number falls back to 1.0, and an unknown sound plays
        // nothing while the message is still sent.
        String[] parts = raw.trim().split("\\s+");
        Sound sound = SoundResolver.resolve(parts[0]);
        if (sound == null) {
            return null;
        }
        float volume = parts.length > 1 ? parseFloat(parts[1], 1.0F) : 1.0F;
        float pitch = parts.length > 2 ? parseFloat(parts[2], 1.0F) : 1.0F;
        return new SoundCue(sound, volume, pitch);
    }

    private float parseFloat(String val, float fallback) {
        try {
            return Float.parseFloat(val);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private record SoundCue(Sound sound, float volume, float pitch) {
    }

    /**
     * Mutable per-KOTH state. spawnedMobs holds the UUIDs of mobs this service spawned and still
     * tracks.
     */
    private static final class DifficultyState {
        final WaveClock clock;
        final Set<UUID> spawnedMobs = ConcurrentHashMap.newKeySet();
        TaskHandle task;

        DifficultyState(WaveClock clock) {
            this.clock = clock;
        }
    }
}
