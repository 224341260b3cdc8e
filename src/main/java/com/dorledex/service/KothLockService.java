/*
 * Locks a KOTH arena while it is active, using one of three forms: placed wall blocks (REAL),
 * per-player fake block changes (VIRTUAL), or movement checks only (BOUNDARY). Manual barrier
 * boxes can be used instead of a ring around the region, and in one-way mode they let players in
 * but not out. lock() builds a LockSession and registers it in activeLocks under the lower-cased
 * KOTH id. It then places or sends the walls and starts particle and one-way timers, each of which
 * re-checks that its session is still the registered one before doing anything. unlockById()
 * cancels those timers, restores real blocks, unregisters the session and clears its fake blocks.
 * REAL locks write a YAML journal of the replaced blocks before changing any of them, and
 * restoreLeftovers() reads those journals back. The move, teleport, item, vehicle and exit-command
 * checks all read the same session map. A confirmed exit command leaves a short-lived per-player
 * permit that a later command or plugin teleport can use.
 */
package com.dorledex.service;

import com.dorledex.DorleDexPlugin;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.LockSettings;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.placeholder.PlaceholderService;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class KothLockService {

  /**
   * Limit on wall blocks for a ring lock that builds walls; lock() refuses larger rings, while
   * BOUNDARY rings are not counted against it.
   */
  private static final long MAX_WALL_BLOCKS = 32_768L;
  /**
   * Manual barrier boxes larger than this volume are dropped without notice, both in lock() and in
   * matchesRegion(), so both derive the same barrier list.
   */
  public static final int MAX_BARRIER_VOLUME = 20_000;
  /**
   * validRegion() requires X and Z to stay strictly inside plus or minus this value.
   */
  private static final int WORLD_LIMIT = 30_000_000;

  private final DorleDexPlugin plugin;
  private final ConfigManager configManager;
  private final KothManager kothManager;
  private final TextService textService;
  private final PluginScheduler scheduler;
  private final PlaceholderService placeholderService;
  /**
   * Set after construction through deathmatchService(); while it is null, mayRejoin() always
   * returns false.
   */
  private DeathmatchService deathmatchService;

  /** Result of checking whether a configured exit command can be permitted. */
  public enum ExitCommand {
    /**
     * OTHER means the command is not an exit command here, or no check applies. COMBAT and
     * UNAVAILABLE come from the combat placeholder. NOT_ALLOWED means another lock at the player's
     * location does not recognize the command and does not allow teleport exits.
     */
    OTHER, ALLOW, COMBAT, UNAVAILABLE, NOT_ALLOWED
  }

  /**
   * Used as a map and set key, so equality depends on the three coordinates alone.
   */
  public record BlockPosition(int x, int y, int z) {
    public Location toLocation(World world) {
      return new Location(world, x, y, z);
    }

    /**
     * Shifting right by 4 floors toward negative infinity, so x = -1 falls in chunk -1, not chunk
     * 0.
     */
    long chunkKey() {
      return KothLockService.chunkKey(x >> 4, z >> 4);
    }
  }

  /**
   * State of one active lock. The min/max bounds are inclusive and include the ring columns: the
   * region is widened by one on X and Z, and maxY is the region top plus extra height, capped
   * below the world maximum.
   */
  public static final class LockSession {
    private final String kothId;
    private final boolean auto;
    private final LockSettings settings;
    private final World world;
    private final int minX, maxX, minY, maxY, minZ, maxZ;
    private final BoundingBox interior;
    /**
     * Only the blocks a REAL lock actually replaced, with their prior data; the same entries are
     * written to the journal.
     */
    private final Map<BlockPosition, BlockData> originalBlocks = new ConcurrentHashMap<>();
    /**
     * Every wall position, taken from either the ring or the filled manual barrier boxes, whether
     * or not a block is placed there.
     */
    private final Set<BlockPosition> wallPositions = ConcurrentHashMap.newKeySet();
    /**
     * Wall positions grouped by chunk key; it stays empty when no walls are built, as in BOUNDARY
     * mode without one-way.
     */
    private Map<Long, List<BlockPosition>> wallsByChunk = Map.of();
    /**
     * Block data placed or shown as wall; it stays null when lock() builds no walls.
     */
    private BlockData replacement;
    /**
     * Set only after the journal is saved, so restoreRealBlocks() knows whether any world block
     * may have been changed.
     */
    private boolean journalWritten;
    /**
     * Stops unlockById() from cleaning the same session twice while a cleanup is still running.
     */
    private boolean closing;
    private TaskHandle particleTask;
    private TaskHandle oneWayTask;
    /**
     * Manual barriers that passed validation; when this is non-empty, ring is false and the
     * session uses barrier rules.
     */
    private List<CuboidRegion> barriers = List.of();
    private List<BarrierGeometry> barrierGeometry = List.of();
    /**
     * Horizontal reference point for deciding whether a move is outward and which one-way barriers
     * a player sees.
     */
    private Location center;
    private boolean ring = true;
    /**
     * One-way barriers currently shown to each player; used to tell when a player's view has to be
     * reset.
     */
    private final Map<UUID, Set<CuboidRegion>> visibleBarriers = new ConcurrentHashMap<>();
    /**
     * For each chunk, the barrier positions that were air when scanned; only these receive fake
     * blocks, so solid blocks inside a barrier box are never overdrawn.
     */
    private final Map<Long, List<BlockPosition>> virtualAir = new ConcurrentHashMap<>();

    /**
     * One-way needs manual barriers plus allowEntry, and it overrides the configured mode: one-way
     * sessions are never real and are always virtual.
     */
    private boolean oneWay() {
      return !barriers.isEmpty() && settings.allowEntry();
    }

    private boolean real() {
      return settings.mode() == LockSettings.Mode.REAL && !oneWay();
    }

    private boolean virtual() {
      return oneWay() || settings.mode() == LockSettings.Mode.VIRTUAL;
    }

    public LockSession(
        String kothId,
        boolean auto,
        LockSettings settings,
        World world,
        int minX,
        int maxX,
        int minY,
        int maxY,
        int minZ,
        int maxZ) {
      this.kothId = kothId;
      this.auto = auto;
      this.settings = settings;
      this.world = world;
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
      this.minZ = minZ;
      this.maxZ = maxZ;
      // Covers the interior blocks (region minX to maxX + 1 in block space) shrunk by a tiny
      // margin so the ring faces are not touched, and spans one block below minY up to the top of
      // the maxY block, matching isWithinYRange(). crosses() tests moves against it.
      this.interior =
          new BoundingBox(
              minX + 1.000001,
              minY - 0.999999,
              minZ + 1.000001,
              maxX - 0.000001,
              maxY + 0.999999,
              maxZ - 0.000001);
    }

    public String kothId() { return kothId; }
    public boolean isAuto() { return auto; }
    public LockSettings settings() { return settings; }
    public World world() { return world; }
    public int minX() { return minX; }
    public int maxX() { return maxX; }
    public int minY() { return minY; }
    public int maxY() { return maxY; }
    public int minZ() { return minZ; }
    public int maxZ() { return maxZ; }
    public Map<BlockPosition, BlockData> originalBlocks() { return originalBlocks; }
    public Set<BlockPosition> wallPositions() { return wallPositions; }
    public TaskHandle particleTask() { return particleTask; }
    public void particleTask(TaskHandle particleTask) { this.particleTask = particleTask; }

    /**
     * Strict comparisons leave the ring columns outside. For a region with X 10..20, minX = 9 and
     * maxX = 21, so only x 10..20 counts as inside.
     */
    public boolean isInsideFootprint(int x, int z) {
      return x > minX && x < maxX && z > minZ && z < maxZ;
    }

    /**
     * Includes the layer just below the floor, so a player standing one block under the floor
     * still counts as in range.
     */
    public boolean isWithinYRange(int y) {
      return y >= (minY - 1) && y <= maxY;
    }
  }

  /**
   * The collision box widens the barrier by 0.3 on each horizontal side and by 1.8 below, which
   * matches a standing player's hitbox, so a test against the player's feet position catches any
   * body overlap. centerDistanceSquared is the squared horizontal distance from the center to the
   * box's nearest point.
   */
  private record BarrierGeometry(
      CuboidRegion region, BoundingBox collision, double centerDistanceSquared) {
    static BarrierGeometry of(CuboidRegion region, Location center) {
      // Clamps to the far block edge (max + 1). With center x = 0 and a box spanning x 5..6,
      // clamp(0, 5, 7) = 5, so dx = 5.
      double dx =
          Math.clamp(center.getX(), region.minX(), region.maxX() + 1D) - center.getX();
      double dz =
          Math.clamp(center.getZ(), region.minZ(), region.maxZ() + 1D) - center.getZ();
      BoundingBox collision =
          new BoundingBox(
              region.minX() - 0.3,
              region.minY() - 1.8,
              region.minZ() - 0.3,
              region.maxX() + 1.3,
              region.maxY() + 1.0,
              region.maxZ() + 1.3);
      return new BarrierGeometry(region, collision, dx * dx + dz * dz);
    }
  }

  /**
   * Keyed by lower-cased KOTH id; every lookup lower-cases the id first.
   */
  private final Map<String, LockSession> activeLocks = new ConcurrentHashMap<>();
  /**
   * Journal paths that are being restored right now, so overlapping restoreLeftovers() calls skip
   * a file that is already in progress.
   */
  private final Set<Path> recovering = ConcurrentHashMap.newKeySet();
  /**
   * Set by stopAll(); after that lock() refuses and Folia skips clearing virtual blocks.
   */
  private boolean shuttingDown;
  /**
   * Time in milliseconds of the last action-bar alert sent to each player, used for debouncing.
   */
  private final Map<UUID, Long> lastAlertTime = new ConcurrentHashMap<>();

  /**
   * Holds every session the player stood in when the exit command was confirmed; the deadline is
   * in System.nanoTime() units.
   */
  private record ExitPermit(Set<LockSession> sessions, long expiresAtNanos) {}

  private final Map<UUID, ExitPermit> recentExitPermits = new ConcurrentHashMap<>();

  /**
   * Returns the live map, not a copy.
   */
  Map<String, LockSession> activeLocks() {
    return activeLocks;
  }

  public KothLockService(
      DorleDexPlugin plugin,
      ConfigManager configManager,
      KothManager kothManager,
      TextService textService,
      PluginScheduler scheduler,
      PlaceholderService placeholderService) {
    this.plugin = plugin;
    this.configManager = configManager;
    this.kothManager = kothManager;
    this.textService = textService;
    this.scheduler = scheduler;
    this.placeholderService = placeholderService;
  }

  public void deathmatchService(DeathmatchService deathmatchService) {
    this.deathmatchService = deathmatchService;
  }

  /**
   * Lower-cases the id so the lookup matches the keys lock() stores.
   */
  public boolean isLocked(String id) {
    if (id == null) {
      return false;
    }
    return activeLocks.containsKey(id.toLowerCase(Locale.ROOT));
  }

  public boolean isLocked(Koth koth) {
    return koth != null && isLocked(koth.id());
  }

  /**
   * Does nothing unless locking is enabled and auto-lock is turned on in the resolved settings.
   */
  public void autoLock(Koth koth) {
    if (koth == null || isLocked(koth)) {
      return;
    }

    LockSettings settings = resolveSettings(koth);
    if (settings.enabled() && settings.autoLock()) {
      lock(koth, true, settings);
    }
  }

  /**
   * Only releases sessions that were created automatically, so a lock placed by hand stays until
   * it is removed explicitly.
   */
  public synchronized void autoUnlock(Koth koth) {
    if (koth == null) {
      return;
    }
    LockSession session = activeLocks.get(koth.id().toLowerCase(Locale.ROOT));
    if (session != null && session.isAuto()) {
      unlock(koth);
    }
  }

  public boolean lock(Koth koth, boolean auto) {
    if (koth == null || isLocked(koth)) {
      return false;
    }
    LockSettings settings = resolveSettings(koth);
    return lock(koth, auto, settings);
  }

  /**
   * Returns false without registering anything when the region is invalid, the world is missing,
   * Folia is asked for REAL walls, or a ring is too large. Any failure after registration is
   * rolled back through unlockById().
   */
  public synchronized boolean lock(Koth koth, boolean auto, LockSettings settings) {
    if (shuttingDown || koth == null || koth.region() == null || isLocked(koth)) {
      return false;
    }
    CuboidRegion region = koth.region().normalized();

    World world = null;
    // A region with a stored world UUID never falls back to its name, so a missing world makes the
    // lock fail.
    if (region.worldId() != null) {
      world = Bukkit.getWorld(region.worldId());
    }
    if (world == null && region.worldId() == null && region.worldName() != null) {
      world = Bukkit.getWorld(region.worldName());
    }

    if (world == null || !validRegion(region, world)) {
      return false;
    }

    final World lockWorld = world;
    // Invalid or oversized barrier boxes are dropped here; if every box is dropped, the lock falls
    // back to the ring rules.
    List<CuboidRegion> barriers =
        manualBarriers(koth).stream()
            .filter(box -> validRegion(box, lockWorld) && box.volume() <= MAX_BARRIER_VOLUME)
            .toList();
    // A ring is built only when there are no usable manual barriers and autoRing is on.
    boolean ring = barriers.isEmpty() && settings.autoRing();
    boolean oneWay = !barriers.isEmpty() && settings.allowEntry();
    // REAL walls can only be placed on Paper; Folia one-way locks pass because they are always
    // virtual.
    if (settings.mode() == LockSettings.Mode.REAL
        && !oneWay
        && (ring || !barriers.isEmpty())
        && scheduler.isFolia()) {
      configManager
          .logger()
          .warning(
              "REAL KOTH locks require Paper. Use VIRTUAL or BOUNDARY on Folia (" + koth.id() + ").");
      return false;
    }
    // The region is widened by one on X and Z so the ring sits just outside the region's blocks.
    int minX = region.minX() - 1;
    int maxX = region.maxX() + 1;
    int minZ = region.minZ() - 1;
    int maxZ = region.maxZ() + 1;
    int minY = region.minY();
    // Long arithmetic keeps a large extraHeight from overflowing before the cap is applied.
    int maxY =
        (int)
            Math.min((long) world.getMaxHeight() - 1, (long) region.maxY() + settings.extraHeight());

    // Example: a 10x10 region gives width = depth = 12. A height of 5 then yields 2 * (12 + 12 -
    // 2) * 5 = 220 side blocks, and a roof adds 10 * 10 = 100 interior top blocks; the roof term
    // skips the edge blocks already counted.
    long width = maxX - minX + 1L;
    long depth = maxZ - minZ + 1L;
    long wallCount = 2L * (width + depth - 2L) * ((long) maxY - minY + 1L);
    if (settings.roof()) {
      wallCount += (width - 2L) * (depth - 2L);
    }
    // Only rings are counted here; manual barriers are limited per box by MAX_BARRIER_VOLUME.
    if (ring && settings.mode() != LockSettings.Mode.BOUNDARY && wallCount > MAX_WALL_BLOCKS) {
      configManager.logger().warning("KOTH lock exceeds 32768 wall blocks: " + koth.id());
      return false;
    }

    LockSession session =
        new LockSession(
            koth.id().toLowerCase(Locale.ROOT),
            auto,
            settings,
            world,
            minX,
            maxX,
            minY,
            maxY,
            minZ,
            maxZ);
    session.barriers = barriers;
    session.ring = ring;
    session.center = koth.center() == null ? null : koth.center().toLocation();
    // Without a usable center in this world, the footprint midpoint is used: minX 9 and maxX 21
    // give (9 + 21 + 1) / 2 = 15.5.
    if (session.center == null || !world.equals(session.center.getWorld())) {
      session.center =
          new Location(world, (minX + maxX + 1D) / 2D, minY, (minZ + maxZ + 1D) / 2D);
    }
    // Must run after center is set, since each geometry stores its distance from that center.
    session.barrierGeometry = barriers.stream().map(box -> BarrierGeometry.of(box, session.center)).toList();
    // Walls are built for REAL and VIRTUAL locks, and for BOUNDARY only when the lock is one-way.
    if ((ring || !barriers.isEmpty())
        && (settings.mode() != LockSettings.Mode.BOUNDARY || oneWay)) {
      session.replacement = wallBlockData(settings);
      if (ring) {
        session.wallPositions().addAll(computeWallPositions(minX, maxX, minY, maxY, minZ, maxZ, settings.roof()));
      } else {
        for (CuboidRegion box : barriers) {
          for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
              for (int z = box.minZ(); z <= box.maxZ(); z++) {
                session.wallPositions().add(new BlockPosition(x, y, z));
              }
            }
          }
        }
      }
      // Replaces the empty map just once; sendVirtualChunk() and clearVirtualBlocks() work chunk
      // by chunk from this grouping.
      session.wallsByChunk =
          session.wallPositions().stream().collect(Collectors.groupingBy(BlockPosition::chunkKey));
    }
    // Registered before any blocks change, so the timers' identity checks pass and the failure
    // path can unlock by id.
    activeLocks.put(session.kothId(), session);

    // REAL walls are placed, manual or one-way virtual walls are scanned per chunk, a plain
    // virtual ring is sent directly, and BOUNDARY changes nothing.
    try {
      if (session.real() && !session.wallPositions().isEmpty()) {
        placeRealBlocks(session);
      } else if (session.oneWay() || (session.virtual() && !session.barriers.isEmpty())) {
        startManualVirtualBlocks(session);
      } else {
        if (session.virtual()) {
          sendVirtualBlocks(session);
        }
      }

      if (settings.particlesEnabled() && (ring || !barriers.isEmpty())) {
        startParticleTask(session);
      }
    } catch (IOException | RuntimeException exception) {
      configManager
          .logger()
          .log(Level.SEVERE, "Could not close KOTH " + session.kothId(), exception);
      unlockById(session.kothId(), null);
      return false;
    }

    broadcastLockMessage(koth, "lang:messages.lock.closed");
    return true;
  }

  /**
   * Looks the world up by name only when no UUID is stored.
   */
  private static World worldFor(CuboidRegion region) {
    return region.worldId() == null ? Bukkit.getWorld(region.worldName()) : Bukkit.getWorld(region.worldId());
  }

  /**
   * Keeps only barriers in the region's world: by UUID when both sides have one, otherwise by
   * name, ignoring case.
   */
  private static List<CuboidRegion> manualBarriers(Koth koth) {
    CuboidRegion region = koth.region();
    if (region == null) {
      return List.of();
    }
    return koth.barriers().stream()
        .filter(
            box ->
                box.worldId() != null && region.worldId() != null
                    ? box.worldId().equals(region.worldId())
                    : region.worldName().equalsIgnoreCase(box.worldName()))
        .toList();
  }

  /**
   * Returns inclusive boxes as {minX, minY, minZ, maxX, maxY, maxZ}: either the manual barriers or
   * one box for the ring. Unlike lock(), barriers are not filtered by validRegion or volume here,
   * and the region is not normalized.
   */
  public List<int[]> barrierBoxes(Koth koth) {
    List<CuboidRegion> barriers = manualBarriers(koth);
    if (!barriers.isEmpty()) {
      return barriers.stream()
          .map(box -> new int[] {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()})
          .toList();
    }
    CuboidRegion region = koth.region();
    LockSettings settings = resolveSettings(koth);
    if (region == null || !settings.autoRing()) {
      return List.of();
    }
    World world = worldFor(region);
    if (world == null) {
      return List.of();
    }
    return List.of(
        new int[] {
          region.minX() - 1,
          region.minY(),
          region.minZ() - 1,
          region.maxX() + 1,
          Math.min(world.getMaxHeight() - 1, region.maxY() + settings.extraHeight()),
          region.maxZ() + 1
        });
  }

  /**
   * Accepts hex with an optional leading '#', so "#FF4A4A" parses as 0xFF4A4A. Parse errors and
   * values out of range are both IllegalArgumentExceptions and fall back.
   */
  static Color parseColor(String value, Color fallback) {
    if (value == null) {
      return fallback;
    }
    try {
      return Color.fromRGB(Integer.parseInt(value.strip().replaceFirst("^#", ""), 16));
    } catch (IllegalArgumentException ignored) {
      return fallback;
    }
  }

  /**
   * Relocks with the same auto flag but freshly resolved settings. If the new lock fails, the KOTH
   * stays unlocked.
   */
  public synchronized void refresh(Koth koth) {
    String id = koth.id().toLowerCase(Locale.ROOT);
    LockSession previous = activeLocks.get(id);
    if (previous != null && unlockById(id, null)) {
      lock(koth, previous.isAuto());
    }
  }

  /**
   * Y must lie within the world's build height; X and Z must stay strictly inside WORLD_LIMIT.
   */
  private static boolean validRegion(CuboidRegion region, World world) {
    return region.minX() > -WORLD_LIMIT && region.maxX() < WORLD_LIMIT
        && region.minZ() > -WORLD_LIMIT && region.maxZ() < WORLD_LIMIT
        && region.minY() >= world.getMinHeight() && region.maxY() < world.getMaxHeight();
  }

  /**
   * Unlike the internal path, this announces the opening once it succeeds.
   */
  public boolean unlock(Koth koth) {
    if (koth == null) {
      return false;
    }
    return unlockById(koth.id().toLowerCase(Locale.ROOT), koth);
  }

  /**
   * Iterates over a copy because unlockById() removes entries; a session is dropped when its KOTH
   * is gone or no longer matches what lock() would build now.
   */
  public synchronized void reconcileAfterReload() {
    for (String id : List.copyOf(activeLocks.keySet())) {
      LockSession session = activeLocks.get(id);
      Koth koth = kothManager.find(id).orElse(null);
      if (koth == null || koth.region() == null || !matchesRegion(session, koth)) {
        unlockById(id, null);
      }
    }
  }

  /**
   * Widens the session's int bounds to long before comparing, so region.maxX() + 1 cannot
   * overflow. Settings are compared through their value maps.
   */
  private boolean matchesRegion(LockSession session, Koth koth) {
    CuboidRegion region = koth.region().normalized();
    boolean sameWorld =
        region.worldId() != null
            ? region.worldId().equals(session.world().getUID())
            : session.world().getName().equalsIgnoreCase(region.worldName());
    // Recomputes the bounds and the kept barriers exactly as lock() derives them.
    return sameWorld
        && session.minX() == region.minX() - 1L
        && session.maxX() == region.maxX() + 1L
        && session.minZ() == region.minZ() - 1L
        && session.maxZ() == region.maxZ() + 1L
        && session.minY() == region.minY()
        && session.maxY()
            == Math.min(
                (long) session.world().getMaxHeight() - 1,
                (long) region.maxY() + session.settings().extraHeight())
        && session.barriers.equals(manualBarriers(koth).stream()
            .filter(box -> validRegion(box, session.world()) && box.volume() <= MAX_BARRIER_VOLUME)
            .toList())
        && session.settings().values().equals(resolveSettings(koth).values());
  }

  /**
   * Returns false when nothing is locked, or when cleanup fails; a failed cleanup leaves the
   * session registered with closing reset, so it can be unlocked again.
   */
  private synchronized boolean unlockById(String id, Koth koth) {
    LockSession session = activeLocks.get(id);
    if (session == null || session.closing) {
      return false;
    }
    session.closing = true;

    try {
      cleanupSession(session);
    } catch (IOException | RuntimeException exception) {
      configManager
          .logger()
          .log(Level.SEVERE, "Could not open KOTH " + id, exception);
      return false;
    } finally {
      session.closing = false;
    }

    if (koth != null) {
      broadcastLockMessage(koth, "lang:messages.lock.opened");
    }
    return true;
  }

  /**
   * Timers are cancelled first so they stop redrawing. Real blocks are restored before the session
   * is unregistered, so a failed restore keeps it registered. Virtual blocks are cleared after
   * removal, so the sendVirtualChunk() calls inside clearVirtualBlocks() no longer re-add this
   * session's fakes.
   */
  private void cleanupSession(LockSession session) throws IOException {
    if (session.particleTask() != null) {
      session.particleTask().cancel();
    }
    if (session.oneWayTask != null) {
      session.oneWayTask.cancel();
    }

    if (session.real()) {
      restoreRealBlocks(session);
    }
    activeLocks.remove(session.kothId(), session);
    // Permits that name this session are dropped so they cannot allow a teleport out of a lock
    // that no longer exists.
    recentExitPermits.entrySet().removeIf(entry -> entry.getValue().sessions().contains(session));
    if (session.virtual()) {
      clearVirtualBlocks(session);
    }
  }

  /**
   * shuttingDown is set first so no new lock can start. The final clear also drops sessions whose
   * unlock failed; their journals, if written, stay on disk for restoreLeftovers().
   */
  public synchronized void stopAll() {
    shuttingDown = true;
    for (String id : List.copyOf(activeLocks.keySet())) {
      unlockById(id, null);
    }
    activeLocks.clear();
    lastAlertTime.clear();
    recentExitPermits.clear();
  }

  public void restoreLeftovers() {
    restoreLeftovers(null);
  }

  /**
   * Scans data/locks for .yml journals; a null world means files for every loaded world are
   * processed.
   */
  public void restoreLeftovers(World specificWorld) {
    File folder = new File(plugin.getDataFolder(), "data/locks");
    if (!folder.exists() || !folder.isDirectory()) {
      return;
    }

    File[] files =
        folder.listFiles(
            (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
    if (files == null) {
      return;
    }

    for (File file : files) {
      restoreLeftoverFile(file, specificWorld);
    }
  }

  /**
   * The KOTH id is the file name minus ".yml". The file is skipped when that KOTH is locked right
   * now, because the journal belongs to a live session, or when the same path is already being
   * restored.
   */
  private void restoreLeftoverFile(File file, World specificWorld) {
    Path path = file.toPath();
    String name = file.getName();
    String id = name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT);
    if (activeLocks.containsKey(id) || !recovering.add(path)) {
      return;
    }

    boolean scheduled = false;
    try {
      YamlConfiguration yaml = new YamlConfiguration();
      yaml.load(file);
      String worldName = yaml.getString("world");
      String worldId = yaml.getString("world-id");
      // A malformed UUID throws here and is logged by the outer catch, which keeps the file.
      UUID uuid = worldId == null ? null : UUID.fromString(worldId);
      // Files for another world are skipped: they match by UUID when one is stored, otherwise by
      // name.
      if (worldName == null
          || specificWorld != null
              && (uuid == null
                  ? !worldName.equalsIgnoreCase(specificWorld.getName())
                  : !uuid.equals(specificWorld.getUID()))) {
        return;
      }
      World world = specificWorld != null ? specificWorld : (uuid != null ? Bukkit.getWorld(uuid) : Bukkit.getWorld(worldName));
      if (world == null) {
        return;
      }

      ConfigurationSection blocksSec = yaml.getConfigurationSection("blocks");
      if (blocksSec == null) {
        throw new IOException("Missing lock block data");
      }
      // Journals without a replacement entry are treated as legacy: the wall block is rebuilt from
      // the current settings, and restoreBlock() becomes strict for them.
      String expected = yaml.getString("replacement");
      boolean legacy = expected == null;
      BlockData replacement =
          legacy
              ? wallBlockData(
                  kothManager
                      .find(id)
                      .map(this::resolveSettings)
                      .orElseGet(
                          () ->
                              LockSettings.resolve(
                                  configManager.config().getConfigurationSection("lock"), Map.of())))
              : Bukkit.createBlockData(expected);

      Map<BlockPosition, BlockData> originals = new LinkedHashMap<>();
      for (String key : blocksSec.getKeys(false)) {
        ConfigurationSection entry = blocksSec.getConfigurationSection(key);
        // All entries are validated before any block changes, so one bad entry leaves the whole
        // world and the file untouched.
        if (entry == null
            || !entry.isInt("x")
            || !entry.isInt("y")
            || !entry.isInt("z")
            || !entry.isString("data")) {
          throw new IOException("Invalid lock block entry " + key);
        }
        BlockPosition position =
            new BlockPosition(entry.getInt("x"), entry.getInt("y"), entry.getInt("z"));
        if (position.y() < world.getMinHeight() || position.y() >= world.getMaxHeight()) {
          throw new IOException("Lock block is outside world height: " + position);
        }
        originals.put(position, Bukkit.createBlockData(entry.getString("data")));
      }
      // On Paper the restore runs inline; the world is saved before the journal is deleted, and an
      // exception keeps the file.
      if (!scheduler.isFolia()) {
        restoreBlocks(world, originals, replacement, legacy);
        if (!originals.isEmpty()) {
          world.save();
        }
        Files.delete(path);
        return;
      }

      // On Folia each chunk's blocks are restored on the region thread that owns them, and one
      // future per chunk tracks the result.
      Map<Long, List<Map.Entry<BlockPosition, BlockData>>> byChunk =
          originals.entrySet().stream()
              .collect(Collectors.groupingBy(entry -> entry.getKey().chunkKey()));
      List<CompletableFuture<Void>> restores = new ArrayList<>();
      AtomicBoolean changed = new AtomicBoolean();
      for (List<Map.Entry<BlockPosition, BlockData>> entries : byChunk.values()) {
        CompletableFuture<Void> restore = new CompletableFuture<>();
        restores.add(restore);
        TaskHandle task =
            scheduler.runAtLocation(entries.getFirst().getKey().toLocation(world), () -> {
              try {
                for (Map.Entry<BlockPosition, BlockData> entry : entries) {
                  if (restoreBlock(world, entry.getKey(), entry.getValue(), replacement, legacy)) {
                    changed.set(true);
                  }
                }
                restore.complete(null);
              } catch (RuntimeException exception) {
                restore.completeExceptionally(exception);
              }
            });
        // A task that was never scheduled fails its future, so allOf() fails and the journal is
        // kept.
        if (task == TaskHandle.NOOP) {
          restore.completeExceptionally(new IOException("Could not schedule lock restoration"));
        }
      }
      // From here on the completion callback, not the finally block, removes the path from
      // recovering.
      scheduled = true;
      // The journal is deleted only when no block needed changing. Otherwise it is kept, since
      // nothing saves the world here, and a later run that finds every block already original
      // deletes it.
      CompletableFuture.allOf(restores.toArray(CompletableFuture[]::new)).whenComplete(
          (ignored, failure) -> {
            try {
              if (failure != null) {
                configManager.logger().log(Level.WARNING, "Failed to restore " + name, failure);
              } else if (!changed.get()) {
                Files.delete(path);
              } else {
                configManager
                    .logger()
                    .info(
                        "Restored "
                            + name
                            + " on Folia; retaining the backup until the next world load.");
              }
            } catch (IOException exception) {
              configManager.logger().log(Level.WARNING, "Could not remove " + name, exception);
            } finally {
              recovering.remove(path);
            }
          });
    } catch (Exception ex) {
      configManager
          .logger()
          .log(
              Level.WARNING,
              "Failed to restore leftover lock file " + file.getName(),
              ex);
    } finally {
      if (!scheduled) {
        recovering.remove(path);
      }
    }
  }

  /**
   * Clears per-player state: the one-way view in every session, alert debouncing, and any exit
   * permit.
   */
  public void clearPlayer(UUID playerId) {
    activeLocks.values().forEach(session -> session.visibleBarriers.remove(playerId));
    if (playerId != null) {
      lastAlertTime.remove(playerId);
      recentExitPermits.remove(playerId);
    }
  }

  /**
   * Resends fake walls for the 17x17 chunks around the player; sendVirtualChunk() ignores the ones
   * the client has not received.
   */
  public void handleJoin(Player player) {
    if (player == null || !player.isOnline()) {
      return;
    }
    Location location = player.getLocation();
    int chunkX = location.getBlockX() >> 4;
    int chunkZ = location.getBlockZ() >> 4;
    for (int x = chunkX - 8; x <= chunkX + 8; x++) {
      for (int z = chunkZ - 8; z <= chunkZ + 8; z++) {
        sendVirtualChunk(player, player.getWorld(), chunkKey(x, z));
      }
    }
  }

  public boolean hasVirtualLocks() {
    return activeLocks.values().stream().anyMatch(LockSession::virtual);
  }

  /**
   * Gathers fakes from every virtual session that covers this chunk into one map, so a position
   * shared by sessions is sent once, with the later session winning. For manual barriers, the
   * first call on a chunk starts a scan, and the scan calls back here for this viewer once it
   * finishes.
   */
  public void sendVirtualChunk(Player player, World world, long chunkKey) {
    if (!player.getWorld().equals(world) || !isChunkSent(player, chunkKey)) {
      return;
    }
    Map<BlockPosition, BlockData> changes = new LinkedHashMap<>();
    for (LockSession session : activeLocks.values()) {
      if (!session.virtual() || !session.world().equals(world)) {
        continue;
      }
      List<BlockPosition> positions = session.wallsByChunk.get(chunkKey);
      if (positions == null) {
        continue;
      }
      // A one-way session adds nothing for a player who currently sees none of its barriers.
      Set<CuboidRegion> shown = session.oneWay() ? visibleBarriers(session, player) : Set.of();
      if (session.oneWay() && shown.isEmpty()) {
        continue;
      }
      if (!session.barriers.isEmpty()) {
        List<BlockPosition> air = session.virtualAir.get(chunkKey);
        if (air == null) {
          scanVirtualChunk(session, chunkKey, positions, player);
          continue;
        }
        positions = air;
      }
      for (BlockPosition position : positions) {
        // In one-way mode only positions inside barriers visible to this player are faked.
        if (session.oneWay() && !includesAny(shown, position)) {
          continue;
        }
        changes.put(position, session.replacement);
      }
    }
    for (Map.Entry<BlockPosition, BlockData> entry : changes.entrySet()) {
      BlockPosition position = entry.getKey();
      player.sendBlockChange(
          new Location(world, position.x(), position.y(), position.z()), entry.getValue());
    }
  }

  /**
   * Uses a player method named isChunkSent(long) when one exists. Otherwise it estimates: the
   * chunk must be within 8 chunks of the player and loaded. The key is decoded with chunkKey()'s
   * layout, X in the low 32 bits and Z in the high 32 bits.
   */
  private boolean isChunkSent(Player player, long key) {
    try {
      return (boolean) player.getClass().getMethod("isChunkSent", long.class).invoke(player, key);
    } catch (ReflectiveOperationException ignored) {
      int chunkX = (int) key;
      int chunkZ = (int) (key >>> 32);
      Location location = player.getLocation();
      return Math.abs((location.getBlockX() >> 4) - chunkX) <= 8
          && Math.abs((location.getBlockZ() >> 4) - chunkZ) <= 8
          && worldChunkLoaded(player.getWorld(), chunkX, chunkZ);
    }
  }

  private boolean worldChunkLoaded(World world, int chunkX, int chunkZ) {
    return world.isChunkLoaded(chunkX, chunkZ);
  }

  /**
   * Masking stops a negative X from sign-extending into the Z half; x = -1 and z = 2 give
   * 0x00000002FFFFFFFF.
   */
  private static long chunkKey(int x, int z) {
    return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
  }

  private static boolean includesAny(Set<CuboidRegion> barriers, BlockPosition position) {
    for (CuboidRegion box : barriers) {
      if (includes(box, position)) {
        return true;
      }
    }
    return false;
  }

  /**
   * All bounds are inclusive block coordinates.
   */
  private static boolean includes(CuboidRegion box, BlockPosition position) {
    return position.x() >= box.minX()
        && position.x() <= box.maxX()
        && position.y() >= box.minY()
        && position.y() <= box.maxY()
        && position.z() >= box.minZ()
        && position.z() <= box.maxZ();
  }

  /**
   * Records which barrier positions in one chunk are air. It aborts if the session has been
   * replaced or the chunk is not loaded. computeIfAbsent keeps the first result for the life of
   * the session. On Folia it runs on the owning region thread; elsewhere it runs inline on the
   * caller.
   */
  private void scanVirtualChunk(
      LockSession session, long chunkKey, List<BlockPosition> positions, Player viewer) {
    BlockPosition first = positions.getFirst();
    World world = session.world();
    Runnable scan =
        () -> {
          if (activeLocks.get(session.kothId()) != session
              || !world.isChunkLoaded(first.x() >> 4, first.z() >> 4)) {
            return;
          }
          session.virtualAir.computeIfAbsent(
              chunkKey,
              ignored ->
                  positions.stream()
                      .filter(pos -> world.getBlockAt(pos.x(), pos.y(), pos.z()).getType().isAir())
                      .toList());
          if (viewer != null) {
            scheduler.runEntity(viewer, () -> sendVirtualChunk(viewer, world, chunkKey));
          }
        };
    if (scheduler.isFolia()) {
      scheduler.runAtLocation(first.toLocation(world), scan);
    } else {
      scan.run();
    }
  }

  /**
   * Scans every chunk up front without a viewer, then sends to everyone. For one-way locks it also
   * starts a timer, first run after 2 ticks and then every 5 ticks, that recomputes each online
   * player's visible barriers on that player's thread.
   */
  private void startManualVirtualBlocks(LockSession session) {
    session
        .wallsByChunk
        .forEach((chunk, positions) -> scanVirtualChunk(session, chunk, positions, null));
    sendVirtualBlocks(session);
    if (!session.oneWay()) {
      return;
    }
    session.oneWayTask =
        scheduler.runGlobalTimer(
            () -> {
              if (activeLocks.get(session.kothId()) != session) {
                return;
              }
              for (Player player : Bukkit.getOnlinePlayers()) {
                scheduler.runEntity(
                    player,
                    () -> {
                      if (activeLocks.get(session.kothId()) != session) {
                        return;
                      }
                      Set<CuboidRegion> shown = visibleBarriers(session, player);
                      // put and remove both return the earlier set, so one call both stores the
                      // new view and yields the old one.
                      Set<CuboidRegion> previous =
                          shown.isEmpty()
                              ? session.visibleBarriers.remove(player.getUniqueId())
                              : session.visibleBarriers.put(player.getUniqueId(), shown);
                      // Nothing is sent when the view did not change, including the case where
                      // nothing was shown before or now.
                      if (shown.equals(previous) || shown.isEmpty() && previous == null) {
                        return;
                      }
                      // When a barrier disappears from view, the player's wall chunks are reset to
                      // real blocks first; when barriers are only added, resending is enough.
                      if (previous != null && !shown.containsAll(previous)) {
                        clearVirtualBlocks(session, player);
                      }
                      for (long chunkKey : session.wallsByChunk.keySet()) {
                        sendVirtualChunk(player, session.world(), chunkKey);
                      }
                    });
              }
            },
            2L,
            5L);
  }

  /**
   * A barrier is shown when the player is horizontally closer to the center than the barrier's
   * nearest point, and is not standing in its collision box. Example: with the nearest point at
   * distance 10 (squared 100) and the player at 6 (36), it is shown, so players inside see walls
   * and players outside do not.
   */
  private Set<CuboidRegion> visibleBarriers(LockSession session, Player player) {
    if (!session.world().equals(player.getWorld()) || hasBypass(player)) {
      return Set.of();
    }
    Location location = player.getLocation();
    double distance = horizontalDistanceSquared(location, session.center);
    Set<CuboidRegion> visible = null;
    for (BarrierGeometry wall : session.barrierGeometry) {
      if (distance < wall.centerDistanceSquared()
          && !wall.collision().contains(location.getX(), location.getY(), location.getZ())) {
        if (visible == null) {
          visible = new HashSet<>();
        }
        visible.add(wall.region());
      }
    }
    return visible == null ? Set.of() : visible;
  }

  private static double horizontalDistanceSquared(Location location, Location center) {
    double x = location.getX() - center.getX();
    double z = location.getZ() - center.getZ();
    return x * x + z * z;
  }

  /**
   * True only for blocks a REAL-mode session actually replaced in that world; positions that were
   * skipped, and any virtual walls, return false.
   */
  public boolean isLockBlock(Location location) {
    if (location == null || location.getWorld() == null) {
      return false;
    }
    BlockPosition pos =
        new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    for (LockSession session : activeLocks.values()) {
      if (session.settings().mode() == LockSettings.Mode.REAL
          && session.world().equals(location.getWorld())
          && session.originalBlocks().containsKey(pos)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Spectators and holders of the bypass permission skip every lock check.
   */
  private boolean hasBypass(Player player) {
    return player.getGameMode() == GameMode.SPECTATOR
        || player.hasPermission("dorledex.admin.bypass.restrictions");
  }

  /**
   * Checks every session in the move's world and returns true at the first one that blocks it,
   * sending a debounced alert. Moves between worlds are never blocked here.
   */
  public boolean shouldBlockMove(Player player, Location from, Location to) {
    if (activeLocks.isEmpty() || player == null || from == null || to == null || hasBypass(player)) {
      return false;
    }
    if (!Objects.equals(from.getWorld(), to.getWorld())) {
      return false;
    }

    World world = from.getWorld();
    int fromX = from.getBlockX();
    int fromY = from.getBlockY();
    int fromZ = from.getBlockZ();
    int toX = to.getBlockX();
    int toY = to.getBlockY();
    int toZ = to.getBlockZ();

    for (LockSession session : activeLocks.values()) {
      if (!session.world().equals(world)) {
        continue;
      }
      // Manual barriers: REAL barriers are physical blocks and are skipped. Others block a move
      // that crosses a barrier's collision box in the forbidden direction. A move counts as
      // outward only if its squared center distance grows by more than 0.0001; sideways moves
      // count as inward.
      if (!session.ring) {
        if (session.barriers.isEmpty() || session.real()) {
          continue;
        }
        boolean outward =
            horizontalDistanceSquared(to, session.center)
                > horizontalDistanceSquared(from, session.center) + 0.0001D;
        boolean blocks = session.oneWay() ? outward : outward ? session.settings().preventExit() : session.settings().preventEntry();
        if (blocks) {
          for (BarrierGeometry wall : session.barrierGeometry) {
            if (crosses(wall.collision(), from, to)) {
              sendDebouncedAlert(player, session, outward ? "lang:messages.lock.blocked-exit" : "lang:messages.lock.blocked-entry");
              return true;
            }
          }
        }
        continue;
      }

      // Ring sessions follow four rules: no leaving the footprint, no leaving the Y range while in
      // the footprint, no entering unless a deathmatch rejoin is allowed, and no passing straight
      // through the interior in a single move.
      boolean fromInRangeY = session.isWithinYRange(fromY);
      boolean toInRangeY = session.isWithinYRange(toY);
      boolean wasInside = session.isInsideFootprint(fromX, fromZ);
      boolean isInside = session.isInsideFootprint(toX, toZ);

      if (session.settings().preventExit() && wasInside && !isInside && fromInRangeY) {
        sendDebouncedAlert(player, session, "lang:messages.lock.blocked-exit");
        return true;
      }

      // Catches flying above maxY or dropping below minY - 1 while staying over the footprint.
      if (session.settings().preventExit()
          && wasInside
          && isInside
          && fromInRangeY
          && !toInRangeY) {
        sendDebouncedAlert(player, session, "lang:messages.lock.blocked-exit");
        return true;
      }

      // Entry counts either from outside the footprint or from outside the Y range, such as coming
      // down from above.
      if (session.settings().preventEntry()
          && (!wasInside || !fromInRangeY)
          && isInside
          && toInRangeY
          && !mayRejoin(session, player)) {
        sendDebouncedAlert(player, session, "lang:messages.lock.blocked-entry");
        return true;
      }

      // Both ends lie outside, but the path passes through the interior, as in one fast move
      // across the arena; unlike the rule above, rejoin is not checked here.
      if (session.settings().preventEntry()
          && (!wasInside || !fromInRangeY)
          && (!isInside || !toInRangeY)
          && crosses(session.interior, from, to)) {
        sendDebouncedAlert(player, session, "lang:messages.lock.blocked-entry");
        return true;
      }
    }
    return false;
  }

  /**
   * A cheap check on the segment's bounds first, then a ray trace along the real path; a
   * zero-length move never crosses.
   */
  private static boolean crosses(BoundingBox box, Location from, Location to) {
    if (Math.max(from.getX(), to.getX()) < box.getMinX()
        || Math.min(from.getX(), to.getX()) > box.getMaxX()
        || Math.max(from.getY(), to.getY()) < box.getMinY()
        || Math.min(from.getY(), to.getY()) > box.getMaxY()
        || Math.max(from.getZ(), to.getZ()) < box.getMinZ()
        || Math.min(from.getZ(), to.getZ()) > box.getMaxZ()) {
      return false;
    }
    Vector start = from.toVector();
    Vector direction = to.toVector().subtract(start);
    double length = direction.length();
    return length > 0D && box.rayTrace(start, direction, length) != null;
  }

  /**
   * Only moves that change inside/outside status for a session are checked. Exits may be let
   * through by cause exemptions or an exit permit; entry is checked only for ring sessions.
   */
  public boolean shouldBlockTeleport(
      Player player, Location from, Location to, PlayerTeleportEvent.TeleportCause cause) {
    if (activeLocks.isEmpty() || player == null || from == null || to == null || hasBypass(player)) {
      return false;
    }

    boolean commandOrPlugin =
        cause == PlayerTeleportEvent.TeleportCause.COMMAND
            || cause == PlayerTeleportEvent.TeleportCause.PLUGIN;
    // The permit is read once, and validExitPermit() may drop it here if it has expired.
    ExitPermit permit = commandOrPlugin ? validExitPermit(player) : null;

    for (LockSession session : activeLocks.values()) {
      boolean wasInside = contains(session, from);
      boolean isInside = contains(session, to);
      if (wasInside == isInside) {
        continue;
      }

      if (wasInside && !isInside) {
        // The cause is compared by name, so no enum constant called CONSUMABLE_EFFECT has to
        // exist.
        boolean chorusFruit =
            cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT
                || cause != null && "CONSUMABLE_EFFECT".equals(cause.name());
        // Exits pass for pearls or chorus fruit the lock does not block, and for manual
        // non-one-way locks without preventExit.
        if (cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL
                && !session.settings().blockEnderPearls()
            || chorusFruit && !session.settings().blockChorusFruit()
            || !session.ring && !session.settings().preventExit() && !session.oneWay()) {
          continue;
        }
        // A command or plugin teleport passes when the lock allows teleport exits, or when the
        // permit covers this session and the combat check still returns ALLOW.
        if (commandOrPlugin
            && (session.settings().exitAllowTeleport()
                || permit != null
                    && permit.sessions().contains(session)
                    && checkCombat(player, session) == ExitCommand.ALLOW)) {
          continue;
        }
        sendDebouncedAlert(player, session, "lang:messages.lock.blocked-exit");
        return true;
      }

      // Only ring locks block teleport entry. Command or plugin teleports may pass for an allowed
      // deathmatch return, while other causes such as pearls are always blocked.
      if (session.ring
          && session.settings().preventEntry()
          && !wasInside
          && isInside
          && (!commandOrPlugin || !mayRejoin(session, player))) {
        sendDebouncedAlert(player, session, "lang:messages.lock.blocked-entry");
        return true;
      }
    }
    return false;
  }

  /**
   * False when there is no deathmatch service or the KOTH can no longer be found.
   */
  private boolean mayRejoin(LockSession session, Player player) {
    return deathmatchService != null
        && kothManager
            .find(session.kothId())
            .map(koth -> deathmatchService.isAllowedReturn(koth, player.getUniqueId()))
            .orElse(false);
  }

  /**
   * Uses up the permit once a command or plugin teleport actually takes the player out of a
   * covered session. The value-checked remove leaves any newer permit in place.
   */
  public void confirmTeleport(
      Player player, Location from, Location to, PlayerTeleportEvent.TeleportCause cause) {
    if (to == null
        || cause != PlayerTeleportEvent.TeleportCause.COMMAND
            && cause != PlayerTeleportEvent.TeleportCause.PLUGIN) {
      return;
    }
    ExitPermit permit = validExitPermit(player);
    if (permit != null
        && permit.sessions().stream()
            .anyMatch(session -> contains(session, from) && !contains(session, to))) {
      recentExitPermits.remove(player.getUniqueId(), permit);
    }
  }

  /**
   * Blocks pearls or chorus fruit inside any lock whose settings block that item; the first
   * matching session supplies the alert.
   */
  public boolean shouldBlockItemUse(Player player, ItemStack item) {
    if (player == null || item == null || hasBypass(player)) {
      return false;
    }

    Material type = item.getType();
    if (type != Material.ENDER_PEARL && type != Material.CHORUS_FRUIT) {
      return false;
    }

    LockSession session =
        sessionsAt(player.getLocation()).stream()
            .filter(
                lock ->
                    type == Material.ENDER_PEARL
                        ? lock.settings().blockEnderPearls()
                        : lock.settings().blockChorusFruit())
            .findFirst()
            .orElse(null);
    if (session != null) {
      sendDebouncedAlert(player, session, "lang:messages.lock.blocked-exit");
      return true;
    }
    return false;
  }

  public boolean shouldBlockVehicle(Player player) {
    if (player == null || hasBypass(player)) {
      return false;
    }
    return sessionsAt(player.getLocation()).stream()
        .anyMatch(session -> session.settings().blockVehicles());
  }

  public ExitCommand checkExitCommand(Player player, String commandLine) {
    if (activeLocks.isEmpty() || player == null || commandLine == null || hasBypass(player)) {
      return ExitCommand.OTHER;
    }
    String label = extractCommandLabel(commandLine);
    return checkExitCommand(player, label, sessionsAt(player.getLocation()));
  }

  /**
   * Returns OTHER when the label is empty or no session here recognizes it. Otherwise the first
   * non-ALLOW result wins. Example: inside lock A, which lists "spawn", and lock B, which does not
   * and forbids teleport exits, "spawn" gives NOT_ALLOWED.
   */
  private ExitCommand checkExitCommand(Player player, String label, List<LockSession> sessions) {
    if (label.isEmpty()
        || sessions.stream().noneMatch(session -> recognizesExitCommand(session, label))) {
      return ExitCommand.OTHER;
    }
    for (LockSession session : sessions) {
      if (!recognizesExitCommand(session, label)) {
        if (!session.settings().exitAllowTeleport()) {
          return ExitCommand.NOT_ALLOWED;
        }
        continue;
      }
      ExitCommand combat = checkCombat(player, session);
      if (combat != ExitCommand.ALLOW) {
        return combat;
      }
    }
    return ExitCommand.ALLOW;
  }

  /**
   * A missing placeholder service, or a placeholder that cannot be resolved, gives UNAVAILABLE
   * rather than ALLOW.
   */
  private ExitCommand checkCombat(Player player, LockSession session) {
    if (!session.settings().exitRequireNoCombat()) {
      return ExitCommand.ALLOW;
    }
    Boolean inCombat =
        placeholderService == null
            ? null
            : placeholderService.resolveExternalBoolean(
                session.settings().exitCombatPlaceholder(), player);
    if (inCombat == null) {
      return ExitCommand.UNAVAILABLE;
    }
    return inCombat ? ExitCommand.COMBAT : ExitCommand.ALLOW;
  }

  public void revokeExitPermit(Player player) {
    recentExitPermits.remove(player.getUniqueId());
  }

  /**
   * Grants a permit only when the command would be ALLOW, and replaces any earlier one. It lasts
   * for the shortest timeout among the locks that recognize the label. orElseThrow cannot fail,
   * because ALLOW requires at least one recognizing lock. The permit covers every lock at the
   * location.
   */
  public void confirmExitCommand(Player player, String commandLine) {
    if (activeLocks.isEmpty() || hasBypass(player)) {
      return;
    }
    String label = extractCommandLabel(commandLine);
    List<LockSession> sessions = sessionsAt(player.getLocation());
    if (checkExitCommand(player, label, sessions) == ExitCommand.ALLOW) {
      int seconds =
          sessions.stream()
              .filter(session -> recognizesExitCommand(session, label))
              .mapToInt(session -> session.settings().exitCommandTimeoutSeconds())
              .min()
              .orElseThrow();
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
      recentExitPermits.put(
          player.getUniqueId(), new ExitPermit(Set.copyOf(sessions), deadline));
    }
  }

  /**
   * A namespaced label like "essentials:spawn" also matches a configured "spawn"; a label ending
   * in ':' is compared whole.
   */
  private boolean recognizesExitCommand(LockSession session, String label) {
    int colon = label.indexOf(':');
    String unqualified = colon >= 0 && colon + 1 < label.length() ? label.substring(colon + 1) : label;
    return session.settings().exitCommands().stream()
        .anyMatch(command -> command.equalsIgnoreCase(label) || command.equalsIgnoreCase(unqualified));
  }

  /**
   * "/Spawn home" gives "spawn", and a bare "/" gives "".
   */
  private String extractCommandLabel(String commandLine) {
    String cleaned = commandLine.trim();
    if (cleaned.startsWith("/")) {
      cleaned = cleaned.substring(1);
    }
    if (cleaned.isEmpty()) {
      return "";
    }
    return cleaned.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
  }

  /**
   * Comparing the nanoTime difference to zero stays correct across counter wraparound; expired
   * permits are removed as they are found.
   */
  private ExitPermit validExitPermit(Player player) {
    ExitPermit permit = recentExitPermits.get(player.getUniqueId());
    if (permit == null) {
      return null;
    }
    if (System.nanoTime() - permit.expiresAtNanos() >= 0) {
      recentExitPermits.remove(player.getUniqueId(), permit);
      return null;
    }
    return permit;
  }

  public boolean isPlayerInsideAnyLockedZone(Player player) {
    if (player == null) {
      return false;
    }
    Location location = player.getLocation();
    return activeLocks.values().stream().anyMatch(session -> contains(session, location));
  }

  private List<LockSession> sessionsAt(Location location) {
    return activeLocks.values().stream()
        .filter(session -> contains(session, location))
        .toList();
  }

  /**
   * For manual-barrier locks the area is the interior footprint joined with every barrier box,
   * with Y widened by one below, and for barriers also one above. Ring locks use the strict
   * footprint and the Y range.
   */
  private boolean contains(LockSession session, Location location) {
    if (location == null || !session.world().equals(location.getWorld())) {
      return false;
    }
    if (!session.barriers.isEmpty()) {
      int minX = session.minX() + 1;
      int maxX = session.maxX() - 1;
      int minY = session.minY() - 1;
      int maxY = session.maxY();
      int minZ = session.minZ() + 1;
      int maxZ = session.maxZ() - 1;
      for (CuboidRegion box : session.barriers) {
        minX = Math.min(minX, box.minX());
        maxX = Math.max(maxX, box.maxX());
        minY = Math.min(minY, box.minY() - 1);
        maxY = Math.max(maxY, box.maxY() + 1);
        minZ = Math.min(minZ, box.minZ());
        maxZ = Math.max(maxZ, box.maxZ());
      }
      return location.getBlockX() >= minX
          && location.getBlockX() <= maxX
          && location.getBlockY() >= minY
          && location.getBlockY() <= maxY
          && location.getBlockZ() >= minZ
          && location.getBlockZ() <= maxZ;
    }
    return session.world().equals(location.getWorld())
        && session.isInsideFootprint(location.getBlockX(), location.getBlockZ())
        && session.isWithinYRange(location.getBlockY());
  }

  /**
   * One 1500 ms window per player, shared by all locks and messages, so several blocked moves in a
   * row produce one alert.
   */
  private void sendDebouncedAlert(Player player, LockSession session, String messageKey) {
    long now = System.currentTimeMillis();
    Long last = lastAlertTime.get(player.getUniqueId());
    if (last == null || now - last >= 1500) {
      lastAlertTime.put(player.getUniqueId(), now);
      Koth koth = kothManager.find(session.kothId()).orElse(null);
      textService.sendActionBar(
          player, messageKey, PlaceholderContext.builder().player(player).koth(koth).build());
    }
  }

  /**
   * Skipped when either the per-KOTH "announce" setting or the global flag is off. The permission
   * is checked on each player's own thread, and a blank permission sends to everyone.
   */
  private void broadcastLockMessage(Koth koth, String messageKey) {
    if (!resolveSettings(koth).bool("announce", true)
        || !configManager.config().getBoolean("announcements.enabled", true)) {
      return;
    }
    String permission =
        configManager
            .config()
            .getString("announcements.permission", "dorledex.player.notifications");
    PlaceholderContext context = PlaceholderContext.builder().koth(koth).build();
    for (Player online : Bukkit.getOnlinePlayers()) {
      scheduler.runEntity(
          online,
          () -> {
            if (permission == null || permission.isBlank() || online.hasPermission(permission)) {
              textService.send(online, messageKey, context);
            }
          });
    }
  }

  /**
   * Each layer adds the full rows at minZ and maxZ, corners included, and the minX/maxX columns
   * without corners. A roof fills the whole maxY layer, and the set absorbs the overlap with the
   * side rows.
   */
  Set<BlockPosition> computeWallPositions(
      int minX, int maxX, int minY, int maxY, int minZ, int maxZ, boolean roof) {
    Set<BlockPosition> positions = new HashSet<>();

    for (int y = minY; y <= maxY; y++) {
      for (int x = minX; x <= maxX; x++) {
        positions.add(new BlockPosition(x, y, minZ));
        positions.add(new BlockPosition(x, y, maxZ));
      }
      for (int z = minZ + 1; z <= maxZ - 1; z++) {
        positions.add(new BlockPosition(minX, y, z));
        positions.add(new BlockPosition(maxX, y, z));
      }
    }

    if (roof) {
      for (int x = minX; x <= maxX; x++) {
        for (int z = minZ; z <= maxZ; z++) {
          positions.add(new BlockPosition(x, maxY, z));
        }
      }
    }
    return positions;
  }

  /**
   * First pass only collects originals and aborts if any position belongs to another REAL lock in
   * this world. Barrier walls skip non-air blocks, and all walls skip blocks that cannot be
   * replaced. The journal is written before any block changes, so a crash leaves a recoverable
   * file. Blocks are then set without physics.
   */
  private void placeRealBlocks(LockSession session) throws IOException {
    World world = session.world();
    // Taken once before the loop, so every position is tested against the players' positions at
    // lock time.
    List<BoundingBox> occupants =
        world.getPlayers().stream().map(Entity::getBoundingBox).toList();
    for (BlockPosition pos : session.wallPositions()) {
      if (activeLocks.values().stream()
          .anyMatch(
              other ->
                  other != session
                      && other.world().equals(world)
                      && other.originalBlocks().containsKey(pos))) {
        throw new IOException("REAL lock overlaps another wall at " + pos);
      }
      Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
      if (!session.barriers.isEmpty() && !block.getType().isAir()) {
        continue;
      }
      if (!isReplaceableBlock(block, occupants)) {
        continue;
      }
      session.originalBlocks().put(pos, block.getBlockData());
    }

    saveLockData(session);
    session.journalWritten = true;
    for (BlockPosition pos : session.originalBlocks().keySet()) {
      world
          .getBlockAt(pos.x(), pos.y(), pos.z())
          .setBlockData(session.replacement, false);
    }
  }

  /**
   * Rejects solid, liquid and tile-entity blocks, and any block whose cell overlaps a player's
   * hitbox. Strict comparisons mean a hitbox only touching a face does not count.
   */
  private boolean isReplaceableBlock(Block block, List<BoundingBox> occupants) {
    if (!block.isPassable() || block.isLiquid() || block.getState() instanceof TileState) {
      return false;
    }
    int bx = block.getX();
    int by = block.getY();
    int bz = block.getZ();
    for (BoundingBox occupant : occupants) {
      if (occupant.getMaxX() > bx
          && occupant.getMinX() < bx + 1
          && occupant.getMaxY() > by
          && occupant.getMinY() < by + 1
          && occupant.getMaxZ() > bz
          && occupant.getMinZ() < bz + 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Without a journal no block was changed, so only the map is cleared. With one, the world is
   * saved before the journal is deleted, so the saved world holds the originals before the backup
   * is gone.
   */
  private void restoreRealBlocks(LockSession session) throws IOException {
    if (session.journalWritten) {
      restoreBlocks(session.world(), session.originalBlocks(), session.replacement, false);
      if (!session.originalBlocks().isEmpty()) {
        session.world().save();
      }
      Files.deleteIfExists(lockFile(session.kothId()));
    }
    session.originalBlocks().clear();
  }

  private void restoreBlocks(
      World world,
      Map<BlockPosition, BlockData> originals,
      BlockData replacement,
      boolean legacy) {
    for (Map.Entry<BlockPosition, BlockData> entry : originals.entrySet()) {
      restoreBlock(world, entry.getKey(), entry.getValue(), replacement, legacy);
    }
  }

  /**
   * Returns true only when a block was changed back. A block already in its original state is left
   * alone, and a wall block is restored. Any other block is left as found; legacy journals throw
   * instead, which aborts the restore and keeps the file.
   */
  private boolean restoreBlock(
      World world, BlockPosition pos, BlockData original, BlockData replacement, boolean legacy) {
    Block block = world.getBlockAt(pos.x(), pos.y(), pos.z());
    BlockData current = block.getBlockData();
    if (current.equals(original)) {
      return false;
    }
    if (current.equals(replacement)) {
      block.setBlockData(original, false);
      return true;
    }
    if (legacy) {
      throw new IllegalStateException("Unrecognized block in legacy lock backup at " + pos);
    }
    return false;
  }

  /**
   * Each player is handled on their own thread, and the identity check skips sessions that were
   * unlocked before the task ran.
   */
  private void sendVirtualBlocks(LockSession session) {
    for (Player player : Bukkit.getOnlinePlayers()) {
      scheduler.runEntity(
          player,
          () -> {
            if (activeLocks.get(session.kothId()) != session) {
              return;
            }
            for (long chunkKey : session.wallsByChunk.keySet()) {
              sendVirtualChunk(player, session.world(), chunkKey);
            }
          });
    }
  }

  /**
   * Falls back to red stained glass when the configured material cannot be turned into block data.
   */
  BlockData wallBlockData(LockSettings settings) {
    Material mat = settings.material();
    try {
      return Bukkit.createBlockData(mat);
    } catch (IllegalArgumentException ignored) {
      return Bukkit.createBlockData(Material.RED_STAINED_GLASS);
    }
  }

  private void clearVirtualBlocks(LockSession session) {
    clearVirtualBlocks(session, null);
  }

  /**
   * Reads the real blocks at the session's wall positions and sends them to each viewer, or to all
   * online players. It then calls sendVirtualChunk() again, so other locks, or currently visible
   * one-way barriers, still show their fakes. The whole step is skipped on Folia during shutdown.
   */
  private void clearVirtualBlocks(LockSession session, Player viewer) {
    if (shuttingDown && scheduler.isFolia()) {
      return;
    }
    World world = session.world();
    session
        .wallsByChunk
        .forEach(
            (chunkKey, positions) -> {
              Runnable readChunk =
                  () -> {
                    BlockPosition first = positions.getFirst();
                    if (!world.isChunkLoaded(first.x() >> 4, first.z() >> 4)) {
                      return;
                    }

                    Map<BlockPosition, BlockData> originals = new LinkedHashMap<>();
                    for (BlockPosition pos : positions) {
                      originals.put(pos, world.getBlockAt(pos.x(), pos.y(), pos.z()).getBlockData());
                    }

                    Collection<? extends Player> viewers =
                        viewer == null ? Bukkit.getOnlinePlayers() : List.of(viewer);
                    for (Player player : viewers) {
                      Runnable send =
                          () -> {
                            if (world.equals(player.getWorld())
                                && isChunkSent(player, chunkKey)) {
                              originals.forEach(
                                  (position, data) ->
                                      player.sendBlockChange(position.toLocation(world), data));
                              sendVirtualChunk(player, world, chunkKey);
                            }
                          };
                      if (scheduler.isFolia()) {
                        scheduler.runEntity(player, send);
                      } else {
                        send.run();
                      }
                    }
                  };

              if (scheduler.isFolia()) {
                scheduler.runAtLocation(positions.getFirst().toLocation(world), readChunk);
              } else {
                readChunk.run();
              }
            });
  }

  private Path lockFile(String id) {
    return plugin.getDataFolder().toPath().resolve("data/locks").resolve(id + ".yml");
  }

  /**
   * Refuses to overwrite an existing journal, since one means an earlier lock was never restored.
   * Entries are keyed b0, b1 and so on. The data goes to a synced temp file that is then moved
   * atomically, so the journal is either complete or absent, and the finally removes the temp file
   * after a failed write.
   */
  private void saveLockData(LockSession session) throws IOException {
    Path path = lockFile(session.kothId());
    if (Files.exists(path)) {
      throw new IOException("An unrestored lock backup already exists: " + path);
    }
    Files.createDirectories(path.getParent());
    YamlConfiguration yaml = new YamlConfiguration();
    yaml.set("world", session.world().getName());
    yaml.set("world-id", session.world().getUID().toString());
    yaml.set("replacement", session.replacement.getAsString());
    ConfigurationSection blocksSec = yaml.createSection("blocks");
    int index = 0;
    for (Map.Entry<BlockPosition, BlockData> entry : session.originalBlocks().entrySet()) {
      String key = "b" + index++;
      blocksSec.set(key + ".x", entry.getKey().x());
      blocksSec.set(key + ".y", entry.getKey().y());
      blocksSec.set(key + ".z", entry.getKey().z());
      blocksSec.set(key + ".data", entry.getValue().getAsString());
    }
    Path temp = Files.createTempFile(path.getParent(), "lock-", ".tmp");
    try {
      Files.writeString(
          temp,
          yaml.saveToString(),
          StandardOpenOption.WRITE,
          StandardOpenOption.TRUNCATE_EXISTING,
          StandardOpenOption.SYNC);
      Files.move(temp, path, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(temp);
    }
  }

  /**
   * Every interval ticks, draws each box outline for players in the session's world whose distance
   * to the box's nearest point is within range. A player 3 blocks outside one face with range 4
   * sees it, since 9 <= 16. Ring outlines use the session bounds, ring columns included, and the
   * +1 covers each block's full extent.
   */
  private void startParticleTask(LockSession session) {
    int interval = session.settings().particlesIntervalTicks();
    double range = session.settings().particlesRange();
    World world = session.world();
    Particle.DustOptions dust =
        new Particle.DustOptions(
            parseColor(session.settings().text("particles.color", "#FF4A4A"), Color.RED), 1f);
    List<int[]> boxes =
        session.ring
            ? List.of(
                new int[] {
                  session.minX(), session.minY(), session.minZ(),
                  session.maxX(), session.maxY(), session.maxZ()
                })
            : session.barriers.stream()
                .map(box -> new int[] {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()})
                .toList();

    session.particleTask(scheduler.runGlobalTimer(
        () -> {
          if (activeLocks.get(session.kothId()) != session) {
            return;
          }
          for (Player player : Bukkit.getOnlinePlayers()) {
            scheduler.runEntity(
                player,
                () -> {
                  if (activeLocks.get(session.kothId()) != session
                      || !world.equals(player.getWorld())) {
                    return;
                  }
                  Location location = player.getLocation();
                  for (int[] box : boxes) {
                    double dx = location.getX() - Math.clamp(location.getX(), box[0], box[3] + 1D);
                    double dy = location.getY() - Math.clamp(location.getY(), box[1], box[4] + 1D);
                    double dz = location.getZ() - Math.clamp(location.getZ(), box[2], box[5] + 1D);
                    if (dx * dx + dy * dy + dz * dz <= range * range) {
                      RegionDisplayService.drawBox(
                          player,
                          box[0],
                          box[1],
                          box[2],
                          box[3] + 1D,
                          box[4] + 1D,
                          box[5] + 1D,
                          dust,
                          1D);
                    }
                  }
                });
          }
        },
        interval,
        interval));
  }
  
  /**
   * The global "lock" section merged with this KOTH's own lock overrides.
   */
  public LockSettings resolveSettings(Koth koth) {
    ConfigurationSection global = configManager.config().getConfigurationSection("lock");
    return LockSettings.resolve(global, koth.lockOverrides());
  }
}
