/*
 * Turns server events into the rules of running Koth arenas and into the corner selections made
 * with wand items. Every handler checks the lock service first, then the deathmatch service, and
 * only then the protection flags in the config. A check that blocks the action stops the handler
 * there. The lock service and the region display service are set after construction through their
 * setters, so most handlers check for null before using them. Per-player wand corners are kept in
 * two maps keyed by player UUID, and the quit handler clears both along with each service's
 * per-player state.
 */
package com.dorledex.listener;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.PositionUpdate;
import com.dorledex.model.WorldPosition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.service.CaptureService;
import com.dorledex.service.DeathmatchService;
import com.dorledex.service.KothLockService;
import com.dorledex.service.KothService;
import com.dorledex.service.PlayerDataService;
import com.dorledex.service.RegionDisplayService;
import io.papermc.paper.entity.TeleportFlag;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class DorleDexListener implements Listener {
    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final KothService kothService;
    private final CaptureService captureService;
    private final DeathmatchService deathmatchService;
    private final PlayerDataService playerDataService;
    private final TextService textService;
    private final PluginScheduler scheduler;
    /**
     * Each wand carries this key in its persistent data. The string stored under it is
     * "selection", "bound:<id>" or "barrier:<id>", and onInteract uses that value to choose which
     * selection branch a click takes.
     */
    private final NamespacedKey wandKey;
    /**
     * Free corner pairs from unbound wands, one per player. selectedRegion reads them, while
     * clearSelection and onQuit remove them.
     */
    private final Map<UUID, WandSelection> wandSelections = new ConcurrentHashMap<>();
    /**
     * Unfinished barrier corners, kept per player and then per Koth id as written in the wand tag.
     * An entry is removed as soon as both corners are set, whether or not the barrier is then
     * accepted.
     */
    private final Map<UUID, Map<String, WandSelection>> barrierSelections = new ConcurrentHashMap<>();
    /**
     * Stays null until lockService(...) is called, which is why the handlers test it before each
     * use.
     */
    private KothLockService lockService;
    /**
     * Stays null until regionDisplayService(...) is called.
     */
    private RegionDisplayService regionDisplayService;

    public void lockService(KothLockService lockService) {
        this.lockService = lockService;
    }

    public void regionDisplayService(RegionDisplayService regionDisplayService) {
        this.regionDisplayService = regionDisplayService;
    }

    /**
     * The plugin is used only to namespace the wand key. It is not stored.
     */
    public DorleDexListener(Plugin plugin, ConfigManager configManager, KothManager kothManager, KothService kothService, CaptureService captureService,
                           DeathmatchService deathmatchService, PlayerDataService playerDataService, TextService textService, PluginScheduler scheduler) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.kothService = kothService;
        this.captureService = captureService;
        this.deathmatchService = deathmatchService;
        this.playerDataService = playerDataService;
        this.textService = textService;
        this.scheduler = scheduler;
        this.wandKey = new NamespacedKey(plugin, "wand_koth");
    }

    /**
     * Text is resolved with no player and an empty placeholder context. If the stack has no meta,
     * a plain golden axe comes back without the tag, and isWand then treats it as an ordinary
     * item.
     */
    public ItemStack createWand() {
        ItemStack item = new ItemStack(Material.GOLDEN_AXE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(textService.legacy(null, "lang:messages.wand.name", PlaceholderContext.empty()));
            meta.setLore(List.of(
                    textService.legacy(null, "lang:messages.wand.lore-left", PlaceholderContext.empty()),
                    textService.legacy(null, "lang:messages.wand.lore-right", PlaceholderContext.empty())
            ));
            meta.getPersistentDataContainer().set(wandKey, PersistentDataType.STRING, "selection");
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Display text shows the id as given, but the tag stores it in lower case. For example,
     * "Castle" displays as Castle and is tagged "bound:castle".
     */
    public ItemStack createBoundWand(String kothId) {
        ItemStack item = new ItemStack(Material.GOLDEN_AXE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(textService.legacy(null, "lang:messages.wand.bound-name", PlaceholderContext.builder()
                    .value("koth_id", kothId).build()));
            meta.setLore(List.of(
                    textService.legacy(null, "lang:messages.wand.bound-lore-left", PlaceholderContext.builder()
                            .value("koth_id", kothId).build()),
                    textService.legacy(null, "lang:messages.wand.bound-lore-right", PlaceholderContext.builder()
                            .value("koth_id", kothId).build())
            ));
            meta.getPersistentDataContainer().set(
                    wandKey,
                    PersistentDataType.STRING,
                    "bound:" + kothId.toLowerCase(Locale.ROOT)
            );
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Returns null until both corners have been stored. Both the left and right click orders lead
     * to the same CuboidRegion.from call.
     */
    public CuboidRegion selectedRegion(Player player) {
        WandSelection selection = wandSelections.get(player.getUniqueId());
        return selection != null && selection.complete() ? CuboidRegion.from(selection.pos1(), selection.pos2()) : null;
    }

    /**
     * Builds on the bound wand but replaces its name, lore and tag. Because the tag becomes
     * "barrier:" plus the id as given, onInteract sends clicks with this item to selectBarrier and
     * not to the bound-region branch.
     */
    public ItemStack createBarrierWand(String kothId) {
        ItemStack item = createBoundWand(kothId);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(textService.legacy(null, "<red>Varita de barreras de <white>" + kothId,
                PlaceholderContext.empty()));
        meta.setLore(List.of(
                textService.legacy(null, "<gray>Clic izquierdo: esquina 1", PlaceholderContext.empty()),
                textService.legacy(null, "<gray>Clic derecho: esquina 2", PlaceholderContext.empty()),
                textService.legacy(null, "<gray>La barrera se guarda al marcar ambas esquinas.",
                        PlaceholderContext.empty())
        ));
        meta.getPersistentDataContainer().set(wandKey, PersistentDataType.STRING, "barrier:" + kothId);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Lets other code set a free corner without a click. The player gets the same messages as a
     * wand click produces.
     */
    public void selectPosition(Player player, Location location, boolean first) {
        storeSelection(player, location, first);
    }

    /**
     * Returns without a message when the player lacks the edit permission, when the id is unknown,
     * or when the Koth has no region yet.
     */
    private void selectBarrier(Player player, String id, Location location, boolean first) {
        if (!player.hasPermission("dorledex.admin.edit")) return;
        Koth koth = kothManager.find(id).orElse(null);
        if (koth == null || koth.region() == null) return;

        WorldPosition point = WorldPosition.from(location);
        CuboidRegion region = koth.region();
        // The world check compares by world id when the region has one, and otherwise by world
        // name ignoring case.
        boolean sameWorld = region.worldId() == null
                ? region.worldName().equalsIgnoreCase(point.worldName())
                : region.worldId().equals(point.worldId());
        if (!sameWorld) {
            textService.send(player, "<red>Marca la barrera en el mundo del Koth.");
            return;
        }
        Map<String, WandSelection> selections = barrierSelections
                .computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>());
        // The compute call keeps the other corner. A left click replaces pos1 and keeps any stored
        // pos2, and a right click does the reverse.
        WandSelection selection = selections.compute(id, (ignored, current) -> first
                ? new WandSelection(point, current == null ? null : current.pos2())
                : new WandSelection(current == null ? null : current.pos1(), point));
        textService.send(player, "<gray>Esquina " + (first ? 1 : 2) + " marcada.");
        if (!selection.complete()) return;
        // This two-argument remove deletes the entry only if the map still holds this exact
        // selection. A newer pair stored in the meantime therefore survives.
        selections.remove(id, selection);

        CuboidRegion barrier = CuboidRegion.from(selection.pos1(), selection.pos2());
        // A barrier whose volume is over the limit, or one that addBarrier refuses, is rejected.
        // The corners are already cleared at this point, so the player must mark both again.
        if (barrier.volume() > KothLockService.MAX_BARRIER_VOLUME || !koth.addBarrier(barrier)) {
            textService.send(player, "<red>Se permiten hasta 15 barreras y 20 000 bloques por barrera.");
            return;
        }
        // The Koth is saved before the lock service rebuilds from it. The region is then shown to
        // the player.
        kothManager.save(koth);
        lockService.refresh(koth);
        regionDisplayService.show(player, koth, 20);
        textService.send(player, "<green>Barrera guardada (" + koth.barriers().size() + "/15).");
    }

    /**
     * Clears only the free selection. Barrier corners are kept.
     */
    public void clearSelection(Player player) {
        wandSelections.remove(player.getUniqueId());
    }

    /**
     * Player data loads at once. Visuals, the deathmatch join and the lock state run later, with a
     * delay of 20, on the player's own scheduler.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        playerDataService.load(event.getPlayer());
        scheduler.runEntityLater(event.getPlayer(), () -> {
            captureService.refreshVisualsForViewer(event.getPlayer());
            deathmatchService.handleJoin(event.getPlayer());
            if (lockService != null) lockService.handleJoin(event.getPlayer());
        }, 20L);
    }

    /**
     * The deathmatch service decides first. KILL sets a living player's health to zero, and any
     * result other than ALLOW_RETURN also takes the player out of captures. After that, every
     * per-player record is dropped.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        DeathmatchService.DisconnectResult result = deathmatchService.handleDisconnect(event.getPlayer());
        if (result == DeathmatchService.DisconnectResult.KILL && !event.getPlayer().isDead()) {
            event.getPlayer().setHealth(0.0D);
        }
        if (result != DeathmatchService.DisconnectResult.ALLOW_RETURN) {
            captureService.removePlayer(event.getPlayer().getUniqueId(), "disconnect");
        }
        if (lockService != null) lockService.clearPlayer(event.getPlayer().getUniqueId());
        kothManager.clearPendingPositions(event.getPlayer().getUniqueId());
        if (regionDisplayService != null) regionDisplayService.stop(event.getPlayer().getUniqueId());
        playerDataService.unload(event.getPlayer().getUniqueId());
        wandSelections.remove(event.getPlayer().getUniqueId());
        barrierSelections.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Reapplies lock state after a world change, with a short delay of 2.
     */
    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        if (lockService != null)
            scheduler.runEntityLater(event.getPlayer(), () -> lockService.handleJoin(event.getPlayer()), 2L);
    }

    /**
     * Reapplies lock state after a respawn, with the same delay of 2.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (lockService != null)
            scheduler.runEntityLater(event.getPlayer(), () -> lockService.handleJoin(event.getPlayer()), 2L);
    }

    /**
     * Does nothing unless virtual locks exist.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        if (lockService == null || !lockService.hasVirtualLocks()) return;
        org.bukkit.World world = event.getChunk().getWorld();
        // Packs chunk X into the low 32 bits and Z into the high 32 bits. Each is masked first so
        // a negative X cannot fill the high half: X=-1 and Z=2 give 0x00000002FFFFFFFF.
        long chunkKey = (long) event.getChunk().getX() & 0xFFFFFFFFL
                | ((long) event.getChunk().getZ() & 0xFFFFFFFFL) << 32;
        // Each online player gets the chunk through a task on that player's own scheduler, one
        // step later.
        for (Player viewer : org.bukkit.Bukkit.getOnlinePlayers()) {
            scheduler.runEntityLater(viewer,
                    () -> lockService.sendVirtualChunk(viewer, world, chunkKey), 1L);
        }
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        if (lockService != null) lockService.restoreLeftovers(event.getWorld());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Moves inside one block, including head turns, are skipped, so the checks below run once
        // per block change.
        if (sameBlock(event.getFrom(), event.getTo())) {
            return;
        }
        // A blocked move is undone by setting the destination back to the start rather than by
        // cancelling the event. The lock check runs before the deathmatch check.
        if (lockService != null && lockService.shouldBlockMove(
                event.getPlayer(), event.getFrom(), event.getTo())) {
            event.setTo(event.getFrom());
            return;
        }
        if (deathmatchService.shouldBlockMove(event.getPlayer(), event.getFrom(), event.getTo())) {
            event.setTo(event.getFrom());
            return;
        }
        // Resend the virtual locks when the player enters another chunk or world.
        Location from = event.getFrom(), to = event.getTo();
        // Shifting right by 4 gives the chunk coordinate. For example, block x 31 gives 1 and 32
        // gives 2, and because the shift is arithmetic, -1 gives -1.
        if (lockService != null && lockService.hasVirtualLocks() && to != null
                && (!from.getWorld().equals(to.getWorld())
                || (from.getBlockX() >> 4) != (to.getBlockX() >> 4)
                || (from.getBlockZ() >> 4) != (to.getBlockZ() >> 4))) {
            Player player = event.getPlayer();
            scheduler.runEntity(player, () -> lockService.handleJoin(player));
        }
        // Capture state is re-evaluated only for moves that no check blocked.
        captureService.refreshPlayer(event.getPlayer());
    }

    /**
     * Runs at HIGHEST so the decision comes after lower-priority listeners. The lock check, the
     * deathmatch check and the config flag are tried in that order, and the first that blocks
     * wins.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (lockService != null && lockService.shouldBlockTeleport(
                event.getPlayer(), event.getFrom(), event.getTo(), event.getCause())) {
            event.setCancelled(true);
            return;
        }
        if (deathmatchService.shouldBlockTeleport(event.getPlayer(), event.getFrom(), event.getTo())) {
            event.setCancelled(true);
            return;
        }
        if (shouldBlockTeleport(event)) {
            event.setCancelled(true);
        }
    }

    /**
     * At MONITOR with ignoreCancelled, this runs only for teleports that stayed uncancelled. The
     * player leaves any capture at once and is re-checked at the new location one step later.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleportConfirmed(PlayerTeleportEvent event) {
        if (lockService != null) {
            lockService.confirmTeleport(event.getPlayer(), event.getFrom(), event.getTo(), event.getCause());
        }
        captureService.removePlayer(event.getPlayer().getUniqueId(), "teleport");
        scheduler.runEntityLater(event.getPlayer(), () -> captureService.refreshPlayer(event.getPlayer()), 1L);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The killer may be null and is passed through unchanged.
        captureService.handlePlayerDeath(player, player.getKiller());
        // Stats are recorded only for players whose data is cached, and each change is marked
        // dirty.
        playerDataService.cached(player.getUniqueId()).ifPresent(data -> {
            data.recordDeath();
            playerDataService.markDirty(player.getUniqueId());
        });
        if (player.getKiller() != null) {
            playerDataService.cached(player.getKiller().getUniqueId()).ifPresent(data -> {
                // A kill counts only when the victim died inside some Koth region. The Koth does
                // not have to be running.
                if (!kothManager.regionsAt(player.getLocation()).isEmpty()) {
                    data.recordKill();
                    playerDataService.markDirty(player.getKiller().getUniqueId());
                }
            });
        }
    }

    /**
     * Runs at HIGH. The wand branch also checks the block-use result, so a click already denied by
     * an earlier listener does not set corners.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        boolean blockClick = event.getAction() == Action.LEFT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_BLOCK;
        if (isWand(event.getItem()) && blockClick
                && event.getClickedBlock() != null
                && event.useInteractedBlock() != Event.Result.DENY) {
            // Cancels the click so the axe does not act on the block.
            event.setCancelled(true);
            Block block = event.getClickedBlock();
            String wandTag = event.getItem().getItemMeta().getPersistentDataContainer()
                    .get(wandKey, PersistentDataType.STRING);
            // The tag decides the branch: barrier, bound, or any other value (such as
            // "selection"), which falls through to free selection. A left click sets the first
            // corner and a right click sets the second.
            if (wandTag != null && wandTag.startsWith("barrier:")) {
                selectBarrier(event.getPlayer(), wandTag.substring("barrier:".length()), block.getLocation(),
                        event.getAction() == Action.LEFT_CLICK_BLOCK);
                return;
            }
            if (wandTag != null && wandTag.startsWith("bound:")) {
                if (!event.getPlayer().hasPermission("dorledex.admin.edit")) {
                    textService.send(event.getPlayer(), "lang:messages.command.no-permission", PlaceholderContext.empty());
                    return;
                }
                String kothId = wandTag.substring("bound:".length());
                if (kothManager.find(kothId).isEmpty()) {
                    textService.send(event.getPlayer(), "lang:messages.command.unknown-koth", PlaceholderContext.builder()
                            .player(event.getPlayer()).value("koth_id", kothId).build());
                    return;
                }
                boolean first = event.getAction() == Action.LEFT_CLICK_BLOCK;
                PositionUpdate update;
                try {
                    // Errors from the manager are shown to the player through the generic error
                    // message, using the exception's text.
                    update = kothManager.setRegionPosition(kothId, event.getPlayer().getUniqueId(), block.getLocation(), first);
                } catch (IllegalArgumentException | IllegalStateException exception) {
                    textService.send(event.getPlayer(), "lang:messages.command.error", PlaceholderContext.builder()
                            .player(event.getPlayer()).value("error", exception.getMessage()).build());
                    return;
                }
                // The context carries the clicked block's coordinates. Both the corner message and
                // the region-applied message use it.
                PlaceholderContext context = PlaceholderContext.builder()
                        .player(event.getPlayer()).koth(update.koth()).value("koth_id", kothId)
                        .value("world", block.getWorld().getName()).value("x", block.getX())
                        .value("y", block.getY()).value("z", block.getZ()).build();
                textService.send(event.getPlayer(), first
                        ? "lang:messages.command.pos1-set"
                        : "lang:messages.command.pos2-set", context);
                // Only once both corners are set does the player get the region-applied message
                // and the region display.
                if (update.complete()) {
                    textService.send(event.getPlayer(), "lang:messages.command.region-applied", context);
                    if (regionDisplayService != null) {
                        regionDisplayService.show(event.getPlayer(), update.koth(), 20);
                    }
                }
                return;
            }
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                storeSelection(event.getPlayer(), block.getLocation(), true);
            } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                storeSelection(event.getPlayer(), block.getLocation(), false);
            }
            return;
        }

        // From here on the click is an ordinary item use. If an earlier listener already denied
        // that use, nothing below runs.
        if (event.useItemInHand() == Event.Result.DENY) return;

        boolean rightClick = event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK;
        // Only right clicks are checked against the lock. Denying item use leaves the block
        // interaction alone, whereas the deathmatch check below cancels the whole event.
        if (rightClick && lockService != null && lockService.shouldBlockItemUse(event.getPlayer(), event.getItem())) {
            event.setUseItemInHand(Event.Result.DENY);
            return;
        }
        if (deathmatchService.shouldBlockItem(event.getPlayer(), event.getMaterial())) {
            event.setCancelled(true);
            return;
        }
        // The flag here defaults to true, but isRestricted reads the same key with a default of
        // false. When the key is absent, nothing is blocked.
        if (configManager.config().getBoolean("protections.block-ender-pearls", true)
                && event.getMaterial() == Material.ENDER_PEARL
                && isRestricted(event.getPlayer(), event.getPlayer().getLocation(), "block-ender-pearls")) {
            event.setCancelled(true);
        }
        if (configManager.config().getBoolean("protections.block-chorus-fruit", true)
                && event.getMaterial() == Material.CHORUS_FRUIT
                && isRestricted(event.getPlayer(), event.getPlayer().getLocation(), "block-chorus-fruit")) {
            event.setCancelled(true);
        }
    }

    /**
     * Lock block positions can never take a placed block. Other placements are blocked only by the
     * flag.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isLockBlock(event.getBlock())
                || isRestricted(event.getPlayer(), event.getBlock().getLocation(), "block-place")) {
            event.setCancelled(true);
        }
    }

    /**
     * Keeps lock blocks from fading.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLockBlockFade(BlockFadeEvent event) {
        if (isLockBlock(event.getBlock())) event.setCancelled(true);
    }

    /**
     * Flowing liquid is stopped when either its source or its target is a lock block.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLockBlockFlow(BlockFromToEvent event) {
        if (isLockBlock(event.getBlock()) || isLockBlock(event.getToBlock())) event.setCancelled(true);
    }

    /**
     * Stops entities such as falling blocks from changing lock blocks.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLockBlockEntityChange(EntityChangeBlockEvent event) {
        if (isLockBlock(event.getBlock())) event.setCancelled(true);
    }

    private boolean isLockBlock(Block block) {
        return lockService != null && lockService.isLockBlock(block.getLocation());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Lock blocks are checked first, then deathmatch barrier handling, then the flag. A true
        // result from any of them ends the handler.
        if (lockService != null && lockService.isLockBlock(event.getBlock().getLocation())) {
            event.setCancelled(true); return;
        }
        if (deathmatchService.handleBlockBreak(event.getBlock())) {
            event.setCancelled(true); return;
        }
        if (isRestricted(event.getPlayer(), event.getBlock().getLocation(), "block-break")) {
            event.setCancelled(true);
        }
    }

    /**
     * Emptying and filling share the single block-buckets flag.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(org.bukkit.event.player.PlayerBucketEmptyEvent event) {
        if (isRestricted(event.getPlayer(), event.getBlock().getLocation(), "block-buckets")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(org.bukkit.event.player.PlayerBucketFillEvent event) {
        if (isRestricted(event.getPlayer(), event.getBlock().getLocation(), "block-buckets")) {
            event.setCancelled(true);
        }
    }

    /**
     * The first rule has no flag and no bypass. A hit between two different players is cancelled
     * when either one stands in a running survival-mode Koth.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Player attacker = attackingPlayer(event);
        if (event.getEntity() instanceof Player victim && attacker != null
                && !attacker.equals(victim)
                && (insideSurvivalKoth(victim.getLocation()) || insideSurvivalKoth(attacker.getLocation()))) {
            event.setCancelled(true);
            return;
        }
        // The second rule covers player victims inside a runtime Koth. It applies when allow-pvp
        // is false and the attacker lacks the bypass permission.
        if (event.getEntity() instanceof Player && attacker != null
                && !configManager.config().getBoolean("protections.allow-pvp", true)
                && isInsideProtectedKoth(event.getEntity().getLocation())
                && !bypassesRestrictions(attacker)) {
            event.setCancelled(true);
            return;
        }
        // The third rule covers non-player victims when allow-entity-damage is false. A null
        // attacker also counts, so a skeleton's arrow hitting a cow inside the Koth is cancelled.
        if (!configManager.config().getBoolean("protections.allow-entity-damage", true)
                && !(event.getEntity() instanceof Player)
                && isInsideProtectedKoth(event.getEntity().getLocation())
                && (attacker == null || !bypassesRestrictions(attacker))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Hits from entities are left to onDamage and players are skipped. What remains is damage
        // such as fire or falls on non-player entities.
        if (event instanceof EntityDamageByEntityEvent || event.getEntity() instanceof Player) return;
        if (!configManager.config().getBoolean("protections.allow-entity-damage", true)
                && isInsideProtectedKoth(event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * The explosion still happens, but chosen blocks are removed from its list. Lock blocks always
     * go, then deathmatch barriers, and blocks in a protected Koth go too unless block-explosions
     * is false.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (lockService != null) {
            event.blockList().removeIf(block -> lockService.isLockBlock(block.getLocation()));
        }
        deathmatchService.removeBarrierExplosionBlocks(event.blockList());
        if (!configManager.config().getBoolean("protections.block-explosions", true)) return;
        event.blockList().removeIf(block -> isInsideProtectedKoth(block.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (lockService != null) {
            event.blockList().removeIf(block -> lockService.isLockBlock(block.getLocation()));
        }
        deathmatchService.removeBarrierExplosionBlocks(event.blockList());
        if (!configManager.config().getBoolean("protections.block-explosions", true)) return;
        event.blockList().removeIf(block -> isInsideProtectedKoth(block.getLocation()));
    }

    /**
     * Each moved block is checked at its current spot and at the spot one step along the push
     * direction. A lock block at either spot cancels the push.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (lockService != null) {
            for (Block moved : event.getBlocks()) {
                if (lockService.isLockBlock(moved.getLocation())
                        || lockService.isLockBlock(moved.getRelative(event.getDirection()).getLocation())) {
                    event.setCancelled(true); return;
                }
            }
        }
        if (deathmatchService.handlePiston(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true); return;
        }
        if (pistonTouchesProtectedKoth(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    /**
     * Uses the same rules as onPistonExtend, with the event's direction.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (lockService != null) {
            for (Block moved : event.getBlocks()) {
                if (lockService.isLockBlock(moved.getLocation())
                        || lockService.isLockBlock(moved.getRelative(event.getDirection()).getLocation())) {
                    event.setCancelled(true); return;
                }
            }
        }
        if (deathmatchService.handlePiston(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true); return;
        }
        if (pistonTouchesProtectedKoth(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    /**
     * A blocking lock check wins, and otherwise the deathmatch check decides. Non-player mounts
     * are ignored.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityMount(EntityMountEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (lockService != null && lockService.shouldBlockVehicle(player)) {
                event.setCancelled(true);
            } else if (deathmatchService.shouldBlockVehicle(player)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Applies the same rules as onEntityMount, this time to boarding vehicles.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (event.getEntered() instanceof Player player) {
            if (lockService != null && lockService.shouldBlockVehicle(player)) {
                event.setCancelled(true);
            } else if (deathmatchService.shouldBlockVehicle(player)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * The first player passenger with a blocked move sends the vehicle back. No further passengers
     * are checked after that.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleMove(VehicleMoveEvent event) {
        for (org.bukkit.entity.Entity passenger : event.getVehicle().getPassengers()) {
            if (passenger instanceof Player player) {
                if (lockService != null && lockService.shouldBlockMove(
                        player, event.getFrom(), event.getTo())) {
                    moveVehicleBack(event);
                    return;
                }
                if (deathmatchService.shouldBlockVehicleMove(player, event.getFrom(), event.getTo())) {
                    moveVehicleBack(event);
                    return;
                }
            }
        }
    }

    /**
     * Vehicle moves cannot be cancelled, so the vehicle is teleported back in a later task on its
     * own scheduler. The start position is cloned now so the task uses this event's value. The
     * vehicle carries the player, and the platform refuses to teleport it without its riders.
     */
    private void moveVehicleBack(VehicleMoveEvent event) {
        Location destination = event.getFrom().clone();
        scheduler.runEntity(event.getVehicle(), () -> event.getVehicle().teleport(destination, TeleportFlag.EntityState.RETAIN_PASSENGERS));
    }

    /**
     * Only the switch to flying is checked. Flight is also turned off directly, besides cancelling
     * the toggle.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFlight(PlayerToggleFlightEvent event) {
        if (event.isFlying() && isRestricted(event.getPlayer(), event.getPlayer().getLocation(), "block-flight")) {
            event.setCancelled(true);
            event.getPlayer().setFlying(false);
        }
    }

    /**
     * Only starting to glide is blocked. Stopping is never blocked.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGlide(EntityToggleGlideEvent event) {
        if (event.getEntity() instanceof Player player
                && event.isGliding()
                && isRestricted(player, player.getLocation(), "block-elytra")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Takes the first word, strips any leading slashes and lowercases it. For example, "
        // //Spawn now" becomes "spawn".
        String commandName = event.getMessage().trim().split("\\s+", 2)[0]
                .replaceFirst("^/+", "").toLowerCase(Locale.ROOT);
        boolean allowedExit = false;
        if (lockService != null) {
            // Runs on every command before the exit decision is checked.
            lockService.revokeExitPermit(event.getPlayer());
            KothLockService.ExitCommand decision =
                    lockService.checkExitCommand(event.getPlayer(), event.getMessage());
            // COMBAT, UNAVAILABLE and NOT_ALLOWED block the command with their own message. Every
            // other decision lets it continue.
            String blockedKey = switch (decision) {
                case COMBAT -> "lang:messages.lock.exit-combat";
                case UNAVAILABLE -> "lang:messages.lock.exit-combat-unavailable";
                case NOT_ALLOWED -> "lang:messages.lock.blocked-exit";
                default -> null;
            };
            if (blockedKey != null) {
                event.setCancelled(true);
                textService.send(event.getPlayer(), blockedKey,
                        PlaceholderContext.builder().player(event.getPlayer()).value("command", commandName).build());
                return;
            }
            allowedExit = decision == KothLockService.ExitCommand.ALLOW;
        }
        // The whitelist and blacklist apply only to players restricted by the block-commands flag.
        if (!isRestricted(event.getPlayer(), event.getPlayer().getLocation(), "block-commands")) return;

        List<String> whitelist = configManager.config().getStringList("protections.command-whitelist").stream()
                .map(value -> value.toLowerCase(Locale.ROOT)).toList();
        List<String> blacklist = configManager.config().getStringList("protections.command-blacklist").stream()
                .map(value -> value.toLowerCase(Locale.ROOT)).toList();
        // An empty whitelist allows everything, and an exit that the lock allowed skips the
        // whitelist but not the blacklist. With whitelist [koth], "/spawn" is blocked unless the
        // lock returned ALLOW.
        if ((!allowedExit && !whitelist.isEmpty() && !whitelist.contains(commandName)) || blacklist.contains(commandName)) {
            event.setCancelled(true);
            textService.send(event.getPlayer(), "lang:messages.protection.command-blocked", PlaceholderContext.of(event.getPlayer()));
        }
    }

    /**
     * Runs at MONITOR with ignoreCancelled, so only commands that no listener cancelled confirm
     * the exit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExitCommandConfirmed(PlayerCommandPreprocessEvent event) {
        if (lockService != null) lockService.confirmExitCommand(event.getPlayer(), event.getMessage());
    }

    /**
     * The flag defaults to false. Players with the bypass permission and players in creative mode
     * are exempt, and the location must be inside a Koth for which isRuntime is true.
     */
    private boolean isRestricted(Player player, Location location, String key) {
        return configManager.config().getBoolean("protections." + key, false)
                && !bypassesRestrictions(player)
                && player.getGameMode() != GameMode.CREATIVE
                && isInsideProtectedKoth(location);
    }

    /**
     * Requires a survival-mode Koth that has a region containing the location and is running. This
     * is stricter than the isRuntime test used for the other protections.
     */
    private boolean insideSurvivalKoth(Location location) {
        if (location == null) return false;
        return kothManager.regionsAt(location).stream()
                .anyMatch(koth -> koth.survivalMode() && koth.region() != null
                        && koth.region().contains(location) && kothService.isRunning(koth));
    }

    private boolean isInsideProtectedKoth(Location location) {
        if (location == null) return false;
        return kothManager.regionsAt(location).stream().anyMatch(kothService::isRuntime);
    }

    /**
     * Blocked when the flag is set and the player would be restricted at either the start or the
     * destination.
     */
    private boolean shouldBlockTeleport(PlayerTeleportEvent event) {
        return configManager.config().getBoolean("protections.block-teleport", false)
                && (isRestricted(event.getPlayer(), event.getFrom(), "block-teleport")
                || isRestricted(event.getPlayer(), event.getTo(), "block-teleport"));
    }

    /**
     * Enabled unless the flag is false. The piston, each moved block, or any block's destination
     * one step along the direction being in a runtime Koth is enough to block.
     */
    private boolean pistonTouchesProtectedKoth(Block piston, List<Block> movedBlocks, BlockFace direction) {
        if (!configManager.config().getBoolean("protections.block-pistons", true)) return false;
        if (piston != null && isInsideProtectedKoth(piston.getLocation())) return true;
        for (Block moved : movedBlocks) {
            if (isInsideProtectedKoth(moved.getLocation())
                    || isInsideProtectedKoth(moved.getRelative(direction).getLocation())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers direct hits and projectiles shot by a player. Any other damager gives null.
     */
    private Player attackingPlayer(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            return player;
        }
        if (event.getDamager() instanceof org.bukkit.entity.Projectile projectile
                && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    private boolean bypassesRestrictions(Player player) {
        return player != null && player.hasPermission("dorledex.admin.bypass.restrictions");
    }

    /**
     * Only the key's presence is checked, so any stored value makes the item a wand.
     */
    private boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(wandKey, PersistentDataType.STRING);
    }

    private void storeSelection(Player player, Location location, boolean first) {
        WorldPosition position = WorldPosition.from(location);
        // The compute call builds the new pair from the stored one. The corner that was not
        // clicked is kept.
        wandSelections.compute(player.getUniqueId(), (uuid, oldSelection) -> {
            WandSelection selection = oldSelection == null ? new WandSelection(null, null) : oldSelection;
            return first ? new WandSelection(position, selection.pos2()) : new WandSelection(selection.pos1(), position);
        });
        // Coordinates are floored for display, so x = -0.5 shows as -1, where a plain cast would
        // show 0.
        PlaceholderContext context = PlaceholderContext.builder()
                .player(player)
                .value("world", position.worldName())
                .value("x", (int) Math.floor(position.x()))
                .value("y", (int) Math.floor(position.y()))
                .value("z", (int) Math.floor(position.z()))
                .build();
        textService.send(player, first ? "lang:messages.wand.pos1-selected" : "lang:messages.wand.pos2-selected", context);
        // The map is read again after the update to see whether both corners are now set.
        WandSelection selection = wandSelections.get(player.getUniqueId());
        if (selection != null && selection.complete()) {
            textService.send(player, "lang:messages.wand.selection-ready", context);
        }
    }

    private boolean sameBlock(Location first, Location second) {
        // A missing location or world gives false, so that move goes through every check.
        if (first == null || second == null || first.getWorld() == null || second.getWorld() == null) return false;
        return first.getWorld().equals(second.getWorld())
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * A corner pair in which either position may still be null.
     */
    public record WandSelection(WorldPosition pos1, WorldPosition pos2) {
        /**
         * Private, but the enclosing listener can still call it.
         */
        private boolean complete() {
            return pos1 != null && pos2 != null;
        }
    }
}
