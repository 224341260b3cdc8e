package com.dorledex.service;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.language.TextService;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.DifficultySettings;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;
import com.dorledex.util.SoundResolver;

import java.time.Instant;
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
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Optional dynamic difficulty layer for KOTHs.
 * <p>
 * Runs a repeating task at the KOTH center for every KOTH that has difficulty enabled:
 * <ul>
 *     <li><b>Mobs:</b> periodically spawns monsters inside the zone or near the KOTH center, tagged with
 *         persistent data keys so they can be identified and cleaned up later.</li>
 *     <li><b>Negative effects:</b> periodically applies potion effects to the KOTH's capturer (or to all
 *         online participants and players within the zone).</li>
 * </ul>
 */
public final class DifficultyService {

    private final Plugin plugin;
    private final ConfigManager configManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    private final NamespacedKey mobKey;
    private final NamespacedKey kothKey;

    /**
     * One entry per KOTH id. Having an entry is what isRunning reports.
     */
    private final Map<String, DifficultyState> states = new ConcurrentHashMap<>();

    public DifficultyService(Plugin plugin, ConfigManager configManager, TextService textService, PluginScheduler scheduler) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.textService = textService;
        this.scheduler = scheduler;
        this.mobKey = new NamespacedKey(plugin, "koth_difficulty_mob");
        this.kothKey = new NamespacedKey(plugin, "koth_difficulty_koth_id");
    }

    public boolean isRunning(Koth koth) {
        return koth != null && states.containsKey(koth.id());
    }

    /**
     * Starts the scheduler task for a KOTH, if it has difficulty enabled.
     * May be called more than once; the previous task is cancelled first.
     */
    public void start(Koth koth) {
        if (koth == null || !koth.difficultySettings().enabled()) {
            return;
        }
        // Cancels any earlier task for this KOTH. This also removes its tracked mobs when
        // remove-on-koth-end is on.
        stop(koth);
        Location center = koth.center() == null ? null : koth.center().toLocation();
        // Without a usable center no state is stored, so isRunning stays false.
        if (center == null || center.getWorld() == null) {
            return;
        }
        DifficultySettings settings = koth.difficultySettings();
        // Initial delays count from start. A 30-second delay means the first wave fires on the
        // first one-second check after 30 seconds.
        Instant nextWave = Instant.now().plusSeconds(settings.mobsInitialDelaySeconds());
        Instant nextEffect = Instant.now().plusSeconds(settings.effectsInitialDelaySeconds());
        DifficultyState state = new DifficultyState(koth, nextWave, nextEffect);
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

    public boolean isDifficultyMob(Entity entity) {
        if (entity == null) {
            return false;
        }
        // A difficulty mob is any entity that carries the byte tag, whatever its value.
        return entity.getPersistentDataContainer().has(mobKey, PersistentDataType.BYTE);
    }

    public String mobKothId(Entity entity) {
        if (entity == null) {
            return null;
        }
        // Returns null for entities without the KOTH id tag.
        return entity.getPersistentDataContainer().get(kothKey, PersistentDataType.STRING);
    }

    
    private void tick(String kothId) {
        DifficultyState state = states.get(kothId);
        if (state == null) {
            return;
        }
        Koth koth = state.koth;
        // Skipped ticks do not move the timers, so a wave or effect that fell due while paused
        // fires on the first tick after the KOTH resumes.
        if (koth.paused() || koth.status() == KothStatus.PAUSED || koth.status() == KothStatus.INACTIVE
                || koth.status() == KothStatus.FINISHED || koth.status() == KothStatus.STOPPED) {
            return;
        }
        DifficultySettings settings = koth.difficultySettings();
        if (!settings.enabled()) {
            // Difficulty may have been disabled after start; just skip the tick
            return;
        }
        Instant now = Instant.now();

        // The next time is measured from now, not from the previous due time, and checks run once
        // per second. With a 60-second interval, waves come about 60 to 61 seconds apart.
        if (settings.mobsEnabled() && now.isAfter(state.nextWaveAt)) {
            spawnMobWave(state, settings);
            state.nextWaveAt = now.plusSeconds(settings.mobsIntervalSeconds());
        }
        if (settings.effectsEnabled() && now.isAfter(state.nextEffectAt)) {
            applyNegativeEffects(state, settings);
            state.nextEffectAt = now.plusSeconds(settings.effectsIntervalSeconds());
        }
    }

    private void spawnMobWave(DifficultyState state, DifficultySettings settings) {
        Koth koth = state.koth;
        Location center = koth.center() == null ? null : koth.center().toLocation();
        if (center == null || center.getWorld() == null) {
            return;
        }

        // Purge dead/invalid mobs from the tracked set to keep counting only living mobs
        purgeInvalidMobs(state, center.getWorld());

        int currentAlive = state.spawnedMobs.size();
        int maxAllowed = settings.mobsMaxAlive();
        // Caps the wave at the free room under the alive limit. With max 10, 8 alive and 5 per
        // wave, 2 spawn. If more are alive than allowed, max(0, ...) keeps this at zero.
        int toSpawn = Math.min(settings.mobsAmountPerWave(), Math.max(0, maxAllowed - currentAlive));
        if (toSpawn <= 0) {
            return;
        }

        List<EntityType> pool = resolveMobTypes(settings.mobTypes());
        if (pool.isEmpty()) {
            pool = List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER);
        }

        Random random = ThreadLocalRandom.current();
        World world = center.getWorld();
        int spawnedCount = 0;
        for (int i = 0; i < toSpawn; i++) {
            Location spawnLoc = findSpawnLocation(koth, random);
            if (spawnLoc == null) {
                // Spawns within 2 blocks of the center on x and z, at the center's height.
                spawnLoc = center.clone().add((random.nextDouble() - 0.5) * 4.0, 0.0, (random.nextDouble() - 0.5) * 4.0);
            }
            EntityType type = pool.get(random.nextInt(pool.size()));
            try {
                // The spawn callback runs before the entity enters the world, so both tags and the
                // glow are already set when other listeners first see the mob.
                Entity entity = world.spawn(spawnLoc, type.getEntityClass(), spawned -> {
                    spawned.getPersistentDataContainer().set(mobKey, PersistentDataType.BYTE, (byte) 1);
                    spawned.getPersistentDataContainer().set(kothKey, PersistentDataType.STRING, koth.id());
                    if (settings.mobsGlowing()) {
                        spawned.setGlowing(true);
                    }
                    if (spawned instanceof Mob mob) {
                        // One hour of fire resistance (72000 ticks) without ambient flag or
                        // particles keeps undead waves from burning in daylight during a capture.
                        mob.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 72000, 0, false, false));
                        if (settings.mobsTargetPlayers()) {
                            // Target the nearest player among participants and players within the zone
                            Player target = findNearestTarget(koth, mob.getLocation());
                            if (target != null) {
                                mob.setTarget(target);
                            }
                        }
                    }
                });
                if (entity != null) {
                    state.spawnedMobs.add(entity.getUniqueId());
                    spawnedCount++;
                    world.spawnParticle(Particle.FLAME, spawnLoc.clone().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.05);
                }
            } catch (Exception exception) {
                // Spawning may fail for some entity types or worlds; continue with the rest
            }
        }
        // The alert reports how many actually spawned, which can be fewer than toSpawn when spawns
        // fail.
        if (spawnedCount > 0) {
            broadcastWaveAlert(koth, spawnedCount);
        }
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

    private void applyNegativeEffects(DifficultyState state, DifficultySettings settings) {
        Koth koth = state.koth;
        List<Player> targets = findEffectTargets(koth, settings.effectsTarget());
        if (targets.isEmpty()) {
            return;
        }
        List<PotionEffectType> effectTypes = resolveEffectTypes(settings.effectsList());
        if (effectTypes.isEmpty()) {
            effectTypes = List.of(PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS, PotionEffectType.BLINDNESS);
        }

        List<PotionEffectType> toApply = new ArrayList<>();
        // Compared without regard to case. Any other value, null included, applies one random
        // effect.
        if ("ALL_CONFIGURED".equalsIgnoreCase(settings.effectsMode())) {
            toApply.addAll(effectTypes);
        } else {
            // Any other mode: apply a single random effect
            PotionEffectType chosen = effectTypes.get(ThreadLocalRandom.current().nextInt(effectTypes.size()));
            toApply.add(chosen);
        }

        // Seconds become ticks with a 1-second floor. 5 seconds gives 100 ticks, and 0 or negative
        // gives 20.
        int durationTicks = Math.max(20, settings.effectsDurationSeconds() * 20);
        // Amplifier 0 is level I. Negative values are raised to 0.
        int amplifier = Math.max(0, settings.effectsAmplifier());
        String message = configManager.config().getString("difficulty.effects.messages.applied", "<red>¡Una maldición azota a los invasores de la zona!");
        String soundName = configManager.config().getString("difficulty.effects.sounds.applied", "ENTITY_ELDER_GUARDIAN_CURSE 0.8 1.2");
        SoundCue sound = parseSound(soundName);
        PlaceholderContext context = PlaceholderContext.of(koth);

        for (Player player : targets) {
            // Apply effects on the player's entity scheduler
            scheduler.runEntity(player, () -> {
                for (PotionEffectType type : toApply) {
                    player.addPotionEffect(new PotionEffect(type, durationTicks, amplifier, false, true, true));
                }
                textService.send(player, message, context);
                if (sound != null) {
                    player.playSound(player.getLocation(), sound.sound(), sound.volume(), sound.pitch());
                }
                player.getWorld().spawnParticle(Particle.ENCHANTED_HIT, player.getLocation().add(0,1,0), 20, 0.4, 0.5, 0.4, 0.1);
            });
        }
    }

    private List<Player> findEffectTargets(Koth koth, String targetMode) {
        // Compared without regard to case. With no capturer, or one who is offline, this returns
        // an empty list, and then no effect, message or sound follows. Every other mode targets
        // participants and players in the zone.
        if ("CAPTURER_ONLY".equalsIgnoreCase(targetMode)) {
            UUID capturerId = koth.capturingPlayerId();
            if (capturerId != null) {
                Player player = Bukkit.getPlayer(capturerId);
                if (player != null && player.isOnline()) {
                    return List.of(player);
                }
            }
            return List.of();
        }
        // Default: all participants online or within the zone
        return playersAroundOrInZone(koth);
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

    private Player findNearestTarget(Koth koth, Location from) {
        List<Player> players = playersAroundOrInZone(koth);
        Player nearest = null;
        double nearestDistanceSq = Double.MAX_VALUE;
        for (Player player : players) {
            // Bukkit's distanceSquared throws when the two locations are in different worlds, so
            // those players are skipped. Squared distance is enough for comparing.
            if (!player.getWorld().equals(from.getWorld())) {
                continue;
            }
            double distSq = player.getLocation().distanceSquared(from);
            if (distSq < nearestDistanceSq) {
                nearestDistanceSq = distSq;
                nearest = player;
            }
        }
        return nearest;
    }

    
    /**
     * Calculates a random spawn location inside the KOTH region, or
     * near the center if there is no region. Places it just above the
     * highest solid block found in the chosen column.
     */
    private Location findSpawnLocation(Koth koth, Random random) {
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
        // Removal runs on each entity's scheduler. The set is cleared at once, so these mobs stop
        // being tracked even before they are removed.
        for (UUID uuid : state.spawnedMobs) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                scheduler.runEntity(entity, entity::remove);
            }
        }
        state.spawnedMobs.clear();
    }

    private List<EntityType> resolveMobTypes(List<String> configured) {
        if (configured == null || configured.isEmpty()) {
            return List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER);
        }
        List<EntityType> types = new ArrayList<>();
        for (String raw : configured) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            try {
                // Names match enum constants without regard to case. Only living, spawnable types
                // are kept. Unknown names are skipped, and if none remain the default three are
                // used.
                EntityType type = EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
                if (type.isAlive() && type.isSpawnable()) {
                    types.add(type);
                }
            } catch (IllegalArgumentException ignored) {
                // Ignore unknown entity types
            }
        }
        return types.isEmpty() ? List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER) : types;
    }

    private List<PotionEffectType> resolveEffectTypes(List<String> configured) {
        if (configured == null || configured.isEmpty()) {
            return List.of(PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS);
        }
        List<PotionEffectType> types = new ArrayList<>();
        for (String raw : configured) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            PotionEffectType type = parsePotionEffectType(raw.trim());
            // Duplicates are dropped, so ALL_CONFIGURED applies each effect only once.
            if (type != null && !types.contains(type)) {
                types.add(type);
            }
        }
        return types.isEmpty() ? List.of(PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS) : types;
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    private PotionEffectType parsePotionEffectType(String name) {
        // "slowness" and "SLOWNESS" both match. Hyphens become underscores before the lookup by
        // name and the minecraft: registry key.
        String normalized = name.toUpperCase(Locale.ROOT).replace('-', '_');
        PotionEffectType type = PotionEffectType.getByName(normalized);
        if (type != null) {
            return type;
        }
        // Fall back to a lookup by namespaced key in the effect registry
        NamespacedKey key = NamespacedKey.minecraft(normalized.toLowerCase(Locale.ROOT));
        // Any failure of the registry lookup gives null, so that entry is skipped.
        try {
            return Registry.EFFECT.get(key);
        } catch (Throwable ignored) {
            return null;
        }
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
        final Koth koth;
        final Instant startedAt;
        Instant nextWaveAt;
        Instant nextEffectAt;
        final Set<UUID> spawnedMobs = ConcurrentHashMap.newKeySet();
        TaskHandle task;

        DifficultyState(Koth koth, Instant initialWaveAt, Instant initialEffectAt) {
            this.koth = koth;
            this.startedAt = Instant.now();
            this.nextWaveAt = initialWaveAt;
            this.nextEffectAt = initialEffectAt;
        }
    }
}
