package com.dorledex.service;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.language.TextService;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.model.ParticipantSnapshot;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/**
 * Sudden death: when a KOTH's event time runs out with two or more fighters inside, the run goes
 * on as a deathmatch instead of ending. Barrier blocks close the region, fighters may not leave,
 * nobody else may come in, and the first kill or the last fighter standing wins. CaptureService
 * asks for the outcome on every tick, so this class only keeps per-KOTH state keyed by KOTH id.
 */
public final class DeathmatchService {
    private final ConfigManager configManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    private final Map<String, Match> matches = new ConcurrentHashMap<>();
    private KothLockService lockService;

    /**
     * What onQuit does with a leaving player's capture entry.
     */
    public enum DisconnectResult {
        /** Not fighting in a deathmatch, or configured so: the entry goes as on any disconnect. */
        NONE,
        KILL,
        ALLOW_RETURN
    }

    /**
     * One running deathmatch. The wall positions are fixed at begin; placed holds only those that
     * were air and got a barrier, the ones protected now and taken away at the end.
     */
    private static final class Match {
        private final Koth koth;
        private final World world;
        private final Map<Long, List<KothLockService.BlockPosition>> walls;
        private final long startedAt = System.currentTimeMillis();
        private final Set<KothLockService.BlockPosition> placed = ConcurrentHashMap.newKeySet();
        /**
         * Fighters who left with a return allowance, with the System.currentTimeMillis deadline.
         */
        private final Map<UUID, Long> returns = new ConcurrentHashMap<>();

        private Match(Koth koth, World world, Map<Long, List<KothLockService.BlockPosition>> walls) {
            this.koth = koth;
            this.world = world;
            this.walls = walls;
        }
    }

    public DeathmatchService(ConfigManager configManager, TextService textService, PluginScheduler scheduler) {
        this.configManager = configManager;
        this.textService = textService;
        this.scheduler = scheduler;
    }

    /**
     * Set after construction, since the lock service is built later. Its barrier boxes say where
     * the walls go.
     */
    public void lockService(KothLockService lockService) {
        this.lockService = lockService;
    }

    /**
     * False leaves the run to end by timeout: when disabled, or with fewer than two fighters there
     * is nothing to fight over.
     */
    public boolean begin(Koth koth) {
        if (!configManager.config().getBoolean("deathmatch.enabled", false) || koth.participants().size() < 2) return false;
        CuboidRegion region = koth.region();
        World world = region == null ? null
                : region.worldId() == null ? Bukkit.getWorld(region.worldName()) : Bukkit.getWorld(region.worldId());
        Match match = new Match(koth, world, world == null ? Map.of() : walls(koth));
        matches.put(koth.id(), match);
        koth.status(KothStatus.DEATHMATCH);
        placeBarrier(match);
        announce(koth);
        return true;
    }

    public void stop(Koth koth) {
        Match match = matches.remove(koth.id());
        if (match != null) removeBarrier(match, false);
    }

    /**
     * Runs while the plugin disables, when queued tasks no longer run, so the walls come down at
     * once where this thread may touch blocks. On Folia they can only be queued.
     */
    public void shutdown() {
        for (Match match : matches.values()) removeBarrier(match, !scheduler.isFolia());
        matches.clear();
    }

    public boolean isRunning(Koth koth) {
        return matches.containsKey(koth.id());
    }

    /**
     * A paused KOTH keeps its deathmatch, but kills and survivors decide nothing until it resumes.
     */
    public boolean isActive(Koth koth) {
        return isRunning(koth) && !koth.paused();
    }

    /**
     * Fighters away within their reconnect window keep their entry, so they still count as alive.
     */
    public ParticipantSnapshot lastAliveWinner(Koth koth) {
        List<ParticipantSnapshot> alive = List.copyOf(koth.participants().values());
        return alive.size() == 1 ? alive.getFirst() : null;
    }

    /**
     * Sudden death: the first kill by a fighter wins. A kill from outside the fight decides
     * nothing.
     */
    public ParticipantSnapshot killWinner(Koth koth, UUID killerId) {
        return koth.participants().get(killerId);
    }

    public boolean maxDurationExpired(Koth koth) {
        Match match = matches.get(koth.id());
        return match != null && System.currentTimeMillis() - match.startedAt
                >= Math.max(1, configManager.config().getInt("deathmatch.max-duration-seconds", 300)) * 1000L;
    }

    /**
     * With capture-completed off, reaching the capture goal never wins, so every run ends by
     * timeout or in the deathmatch.
     */
    public boolean captureCompletionEnabled(Koth koth) {
        return configManager.config().getBoolean("deathmatch.capture-completed", true);
    }

    /**
     * Each lapsed allowance is reported once. A fighter back inside the region by then has
     * returned in time and keeps fighting.
     */
    public List<UUID> expiredReconnects(Koth koth) {
        Match match = matches.get(koth.id());
        if (match == null) return List.of();
        long now = System.currentTimeMillis();
        List<UUID> expired = new ArrayList<>();
        match.returns.forEach((playerId, deadline) -> {
            if (deadline > now || !match.returns.remove(playerId, deadline)) return;
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !inside(match, player.getLocation())) expired.add(playerId);
        });
        return expired;
    }

    public boolean isAllowedReturn(Koth koth, UUID playerId) {
        Match match = matches.get(koth.id());
        Long deadline = match == null ? null : match.returns.get(playerId);
        return deadline != null && deadline > System.currentTimeMillis();
    }

    /**
     * A fighter who rejoins outside the region is told how long they have to come back.
     */
    public void handleJoin(Player player) {
        long now = System.currentTimeMillis();
        for (Match match : matches.values()) {
            Long deadline = match.returns.get(player.getUniqueId());
            if (deadline == null || deadline <= now || inside(match, player.getLocation())) continue;
            textService.send(player, "lang:messages.deathmatch.return", PlaceholderContext.builder()
                    .player(player).koth(match.koth).value("seconds", (deadline - now) / 1000L).build());
        }
    }

    /**
     * Only fighters get the configured action; ALLOW_RETURN also opens their reconnect window.
     */
    public DisconnectResult handleDisconnect(Player player) {
        DisconnectResult result = DisconnectResult.NONE;
        for (Match match : matches.values()) {
            if (!isFighter(match, player)) continue;
            result = disconnectAction();
            if (result == DisconnectResult.ALLOW_RETURN) match.returns.put(player.getUniqueId(), System.currentTimeMillis()
                    + Math.max(0, configManager.config().getInt("deathmatch.reconnect-seconds", 60)) * 1000L);
        }
        return result;
    }

    /**
     * The configured name of a DisconnectResult; an unknown one means ALLOW_RETURN.
     */
    private DisconnectResult disconnectAction() {
        String value = configManager.config().getString("deathmatch.disconnect-action", "ALLOW_RETURN");
        try { return DisconnectResult.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return DisconnectResult.ALLOW_RETURN; }
    }

    public boolean shouldBlockMove(Player player, Location from, Location to) {
        return crossesArena(player, from, to);
    }

    public boolean shouldBlockVehicleMove(Player player, Location from, Location to) {
        return crossesArena(player, from, to);
    }

    /**
     * Stricter than walking: a fighter inside may not teleport at all, because every teleport
     * drops the capture entry for a tick, long enough for the other side to win as last alive.
     */
    public boolean shouldBlockTeleport(Player player, Location from, Location to) {
        if (matches.isEmpty() || from == null || to == null || hasBypass(player)) return false;
        for (Match match : matches.values()) {
            boolean fighter = isFighter(match, player);
            if (fighter && inside(match, from) || !fighter && inside(match, to)) return blocked(player, match);
        }
        return false;
    }

    /**
     * Pearls and chorus fruit are the teleports a fighter carries.
     */
    public boolean shouldBlockItem(Player player, Material material) {
        if (material != Material.ENDER_PEARL && material != Material.CHORUS_FRUIT || hasBypass(player)) return false;
        Match match = fighting(player);
        return match != null && blocked(player, match);
    }

    /**
     * A mount would carry a fighter out, and vehicle moves cannot be cancelled.
     */
    public boolean shouldBlockVehicle(Player player) {
        if (hasBypass(player)) return false;
        Match match = fighting(player);
        return match != null && blocked(player, match);
    }

    public boolean handleBlockBreak(Block block) {
        return isBarrier(block);
    }

    public void removeBarrierExplosionBlocks(List<Block> blocks) {
        if (!matches.isEmpty()) blocks.removeIf(this::isBarrier);
    }

    /**
     * As for lock blocks: no moved block may be a barrier or be pushed into one.
     */
    public boolean handlePiston(Block piston, List<Block> moved, BlockFace direction) {
        if (matches.isEmpty()) return false;
        for (Block block : moved) {
            if (isBarrier(block) || isBarrier(block.getRelative(direction))) return true;
        }
        return false;
    }

    /**
     * Fighters may not leave the region and nobody else may come in. A fighter outside is one
     * returning within the reconnect window, since the others lose their entry on leaving.
     */
    private boolean crossesArena(Player player, Location from, Location to) {
        if (matches.isEmpty() || from == null || to == null || hasBypass(player)) return false;
        for (Match match : matches.values()) {
            boolean wasInside = inside(match, from);
            boolean isInside = inside(match, to);
            boolean fighter = isFighter(match, player);
            if (wasInside && !isInside && fighter || !wasInside && isInside && !fighter) return blocked(player, match);
        }
        return false;
    }

    private Match fighting(Player player) {
        for (Match match : matches.values()) {
            if (isFighter(match, player)) return match;
        }
        return null;
    }

    private static boolean isFighter(Match match, Player player) {
        return match.koth.participants().containsKey(player.getUniqueId());
    }

    private static boolean inside(Match match, Location location) {
        return match.koth.region() != null && match.koth.region().contains(location);
    }

    /**
     * Same bypass as the lock restrictions.
     */
    private static boolean hasBypass(Player player) {
        return player.getGameMode() == GameMode.SPECTATOR || player.hasPermission("dorledex.admin.bypass.restrictions");
    }

    private boolean blocked(Player player, Match match) {
        textService.sendActionBar(player, "lang:messages.deathmatch.blocked",
                PlaceholderContext.builder().player(player).koth(match.koth).build());
        return true;
    }

    private boolean isBarrier(Block block) {
        KothLockService.BlockPosition position = new KothLockService.BlockPosition(block.getX(), block.getY(), block.getZ());
        for (Match match : matches.values()) {
            if (block.getWorld().equals(match.world) && match.placed.contains(position)) return true;
        }
        return false;
    }

    /**
     * The boxes a lock would close (manual barriers, else the ring around the region), filled on
     * their vertical faces: that is the whole ring wall and all of a thin manual barrier. An active
     * lock already closes the KOTH, so no walls are added then.
     */
    private Map<Long, List<KothLockService.BlockPosition>> walls(Koth koth) {
        if (lockService == null || lockService.isLocked(koth)) return Map.of();
        List<KothLockService.BlockPosition> walls = new ArrayList<>();
        // Each box is {minX, minY, minZ, maxX, maxY, maxZ}.
        for (int[] box : lockService.barrierBoxes(koth)) {
            for (int x = box[0]; x <= box[3]; x++) {
                for (int z = box[2]; z <= box[5]; z++) {
                    if (x != box[0] && x != box[3] && z != box[2] && z != box[5]) continue;
                    for (int y = box[1]; y <= box[4]; y++) walls.add(new KothLockService.BlockPosition(x, y, z));
                }
            }
        }
        // Grouped by chunk so each chunk's blocks change in one task on the thread that owns it.
        return walls.stream().collect(Collectors.groupingBy(KothLockService.BlockPosition::chunkKey));
    }

    private void placeBarrier(Match match) {
        for (List<KothLockService.BlockPosition> chunk : match.walls.values()) {
            scheduler.runAtLocation(chunk.getFirst().toLocation(match.world), () -> {
                // A deathmatch stopped before this runs places nothing.
                if (matches.get(match.koth.id()) != match) return;
                for (KothLockService.BlockPosition position : chunk) {
                    Block block = match.world.getBlockAt(position.x(), position.y(), position.z());
                    // Only air is filled, so builds on the wall line stay as they are.
                    if (block.getType().isAir()) {
                        block.setBlockData(Material.BARRIER.createBlockData(), false);
                        match.placed.add(position);
                    }
                }
            });
        }
    }

    /**
     * Queued per chunk after the placing task of the same chunk, so every barrier placed is seen.
     * Only a barrier still standing is taken away; anything put there since is left alone.
     */
    private void removeBarrier(Match match, boolean now) {
        for (List<KothLockService.BlockPosition> chunk : match.walls.values()) {
            Runnable remove = () -> {
                for (KothLockService.BlockPosition position : chunk) {
                    Block block = match.world.getBlockAt(position.x(), position.y(), position.z());
                    if (match.placed.remove(position) && block.getType() == Material.BARRIER) {
                        block.setBlockData(Material.AIR.createBlockData(), false);
                    }
                }
            };
            if (now) remove.run();
            else scheduler.runAtLocation(chunk.getFirst().toLocation(match.world), remove);
        }
    }

    /**
     * Sent like the other KOTH announcements: only while they are on, and only to holders of the
     * announcement permission.
     */
    private void announce(Koth koth) {
        if (!configManager.config().getBoolean("announcements.enabled", true)) return;
        String permission = configManager.config().getString("announcements.permission", "dorledex.player.notifications");
        PlaceholderContext context = PlaceholderContext.builder().koth(koth)
                .value("seconds", Math.max(1, configManager.config().getInt("deathmatch.max-duration-seconds", 300))).build();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) continue;
            scheduler.runEntity(player, () -> textService.send(player, "lang:messages.deathmatch.started", context));
        }
    }
}
