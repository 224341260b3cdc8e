/*
 * Runs the capture loop for each KOTH. start schedules a repeating tick at the KOTH center, and
 * each tick handles, in order, pause, deathmatch outcomes, event timeout, too few players,
 * survival scoring, contest and single-owner capture, moving progress toward the required amount
 * until win. Progress is kept as fractional accumulators in this service (one per KOTH in time
 * mode, one per owner key in points mode) and floored into the Koth model through setProgress.
 * Players join and leave through refreshPlayer, removePlayer and handlePlayerDeath, and win hands
 * out rewards, statistics, webhooks and history before finishing through KothService. Boss bars,
 * holograms and per-viewer fake leather armor on the capturer are refreshed along the way, and
 * stop and shutdown tear down this per-KOTH state.
 */
package com.dorledex.service;

import com.dorledex.api.event.KothCaptureCancelEvent;
import com.dorledex.api.event.KothCaptureProgressEvent;
import com.dorledex.api.event.KothCaptureStartEvent;
import com.dorledex.api.event.KothContestedEvent;
import com.dorledex.api.event.KothWinEvent;
import com.dorledex.configuration.ConfigManager;
import com.dorledex.hologram.HologramService;
import com.dorledex.koth.KothManager;
import com.dorledex.language.TextService;
import com.dorledex.model.CaptureMode;
import com.dorledex.model.ContestedBehavior;
import com.dorledex.model.Koth;
import com.dorledex.model.KothHistoryEntry;
import com.dorledex.model.KothStatus;
import com.dorledex.model.ParticipantSnapshot;
import com.dorledex.model.ProgressMode;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.reward.RewardService;
import com.dorledex.scheduler.PluginScheduler;
import com.dorledex.scheduler.TaskHandle;
import com.dorledex.storage.StorageProvider;
import com.dorledex.team.TeamIdentity;
import com.dorledex.team.TeamRegistry;
import com.dorledex.webhook.WebhookService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/**
 * Per-KOTH state below is keyed by Koth.id() in concurrent maps, because ticks run from
 * location-bound scheduler tasks while visual changes are pushed through entity-bound tasks. The
 * optional collaborators set through the setter methods are checked for null before each use.
 */
public final class CaptureService {
    private final ConfigManager configManager;
    private final KothManager kothManager;
    private final TeamRegistry teamRegistry;
    private final PluginScheduler scheduler;
    private final RewardService rewardService;
    private final PlayerDataService playerDataService;
    private final StorageProvider storageProvider;
    private final TextService textService;
    /**
     * Repeating tick handle per KOTH. Its presence means the capture loop is scheduled, and stop
     * removes and cancels it.
     */
    private final Map<String, TaskHandle> captureTasks = new ConcurrentHashMap<>();
    /**
     * Fractional time-mode progress per KOTH. The Koth only stores whole seconds, so with a
     * 10-tick interval each tick adds 0.5 here and two ticks are needed to raise progressSeconds
     * by 1.
     */
    private final Map<String, Double> progressAccumulators = new ConcurrentHashMap<>();
    /**
     * Points-mode progress per KOTH, then per owner key ("player:<uuid>" or "team:<id>"). Entries
     * survive owner changes, so an owner who comes back resumes from its own total.
     */
    private final Map<String, Map<String, Double>> pointProgressAccumulators = new ConcurrentHashMap<>();
    /**
     * Last snapshot seen for each points-mode owner key, which lets rankedParticipants list owners
     * who have already left the zone.
     */
    private final Map<String, Map<String, ParticipantSnapshot>> pointProgressSnapshots = new ConcurrentHashMap<>();
    private final Map<String, BossBar> bossBars = new ConcurrentHashMap<>();
    /**
     * Players added to each bar at the last updateBossBar, kept so the next update only adds or
     * removes the difference.
     */
    private final Map<String, Map<UUID, Player>> bossBarViewers = new ConcurrentHashMap<>();
    /**
     * KOTH id mapped to the player currently shown in fake armor. One player can be highlighted by
     * several KOTHs, so their real armor is only restored when no other entry still names them.
     */
    private final Map<String, UUID> highlightedOwners = new ConcurrentHashMap<>();
    /** Capture ticks of each player not yet counted as a whole second of capture time. */
    private final Map<UUID, Integer> uncountedCaptureTicks = new ConcurrentHashMap<>();
    private KothService kothService;
    private WebhookService webhookService;
    private HologramService hologramService;
    private DeathmatchService deathmatchService;
    private MobWaveService mobWaveService;
    private KothLockService lockService;
    private KothGlowService glowService;
    /**
     * Both the period of ticks scheduled by start and the game time each tick stands for: 10 ticks
     * equal 0.5 seconds of capture.
     */
    private int captureIntervalTicks = 10;
    /**
     * Reward group names already warned about, so each bad name is logged once until reload clears
     * the set.
     */
    private final Set<String> warnedMissingRewardGroups = ConcurrentHashMap.newKeySet();
    /**
     * Last debug state logged per KOTH, used to suppress repeated identical lines.
     */
    private final Map<String, String> lastDebugState = new ConcurrentHashMap<>();
    private final Map<String, Integer> lastLoggedProgress = new ConcurrentHashMap<>();
    /**
     * Keys of the form "kothId:playerUuid:reason" already logged by checkBypassedPlayer.
     */
    private final Set<String> warnedBypassedPlayers = ConcurrentHashMap.newKeySet();

    /**
     * Only the core services are passed here. The optional collaborators are wired afterwards
     * through the setters below, and their features are skipped while they are unset.
     */
    public CaptureService(ConfigManager configManager, KothManager kothManager, TeamRegistry teamRegistry,
            PluginScheduler scheduler, RewardService rewardService, PlayerDataService playerDataService,
            StorageProvider storageProvider, TextService textService) {
        this.configManager = configManager;
        this.kothManager = kothManager;
        this.teamRegistry = teamRegistry;
        this.scheduler = scheduler;
        this.rewardService = rewardService;
        this.playerDataService = playerDataService;
        this.storageProvider = storageProvider;
        this.textService = textService;
    }

    public void kothService(KothService kothService) { this.kothService = kothService; }
    public void webhookService(WebhookService webhookService) { this.webhookService = webhookService; }
    public void hologramService(HologramService hologramService) { this.hologramService = hologramService; }
    public void deathmatchService(DeathmatchService deathmatchService) { this.deathmatchService = deathmatchService; }
    public void mobWaveService(MobWaveService mobWaveService) { this.mobWaveService = mobWaveService; }
    public void lockService(KothLockService lockService) { this.lockService = lockService; }
    public void glowService(KothGlowService glowService) { this.glowService = glowService; }


    /**
     * A null argument only queries the flag. A non-null one writes it to config.yml and clears
     * both dedup caches, so the next state and progress lines are logged again even if unchanged.
     */
    public boolean debug(Boolean enabled) {
        if (enabled != null) {
            configManager.config().set("debug.capture", enabled);
            configManager.save("config.yml");
            lastDebugState.clear();
            lastLoggedProgress.clear();
        }
        return isCaptureDebug();
    }

    /**
     * The interval is floored at 1 tick. progressIncrement reads the new value on the next tick,
     * while task periods only change for tasks that start schedules afterwards.
     */
    public void reload() {
        captureIntervalTicks = Math.max(1, configManager.config().getInt("performance.capture-check-interval-ticks", 10));
        warnedMissingRewardGroups.clear();
        if (!captureVisualsEnabled()) clearAllCaptureVisuals();
    }

    /**
     * Calls stop first so a restart never leaves two timers running for the same KOTH, then resets
     * every accumulator to zero before scheduling. The timer is registered before the helper
     * services run, and refreshOnlinePlayers picks up players already standing inside, who would
     * otherwise not be counted until their next refresh.
     */
    public void start(Koth koth) {
        stop(koth, "restart");
        lastDebugState.remove(koth.id());
        lastLoggedProgress.remove(koth.id());
        warnedBypassedPlayers.removeIf(key -> key.startsWith(koth.id() + ":"));
        progressAccumulators.put(koth.id(), 0.0D);
        pointProgressAccumulators.put(koth.id(), new ConcurrentHashMap<>());
        pointProgressSnapshots.put(koth.id(), new ConcurrentHashMap<>());
        // A KOTH without a center hands a null location to the scheduler.
        Location center = koth.center() == null ? null : koth.center().toLocation();
        TaskHandle task = scheduler.runAtLocationTimer(center, () -> tick(koth), captureIntervalTicks, captureIntervalTicks);
        // If scheduling fails, start throws and nothing after this line runs.
        if (task == TaskHandle.NOOP) throw new IllegalStateException("Could not schedule capture for KOTH " + koth.id());
        captureTasks.put(koth.id(), task);
        if (mobWaveService != null) mobWaveService.start(koth);
        if (hologramService != null) hologramService.show(koth);
        if (lockService != null) lockService.autoLock(koth);
        if (glowService != null) glowService.show(koth);
        refreshOnlinePlayers(koth);
    }

    /**
     * Each collaborator call is wrapped in runIsolated, so a failure in one cleanup step does not
     * skip the later ones. The cancel event is fired while capturingPlayerId is still set, and
     * participants are cleared last.
     */
    public void stop(Koth koth, String reason) {
        TaskHandle task = captureTasks.remove(koth.id());
        if (task != null) task.cancel();
        lastDebugState.remove(koth.id());
        lastLoggedProgress.remove(koth.id());
        warnedBypassedPlayers.removeIf(key -> key.startsWith(koth.id() + ":"));
        if (mobWaveService != null) runIsolated(koth, () -> mobWaveService.stop(koth));
        if (deathmatchService != null) runIsolated(koth, () -> deathmatchService.stop(koth));
        if (lockService != null) runIsolated(koth, () -> lockService.autoUnlock(koth));
        if (glowService != null) runIsolated(koth, () -> glowService.hide(koth));
        progressAccumulators.remove(koth.id());
        pointProgressAccumulators.remove(koth.id());
        pointProgressSnapshots.remove(koth.id());
        runIsolated(koth, () -> clearCaptureVisual(koth));
        runIsolated(koth, () -> hideBossBar(koth));
        if (hologramService != null) runIsolated(koth, () -> hologramService.remove(koth));
        if (koth.capturingPlayerId() != null) runIsolated(koth, () -> Bukkit.getPluginManager().callEvent(new KothCaptureCancelEvent(koth, koth.capturingPlayerId(), reason)));
        koth.participants().clear();
    }

    /**
     * Only RuntimeException is caught and logged. Errors still propagate to the caller.
     */
    private void runIsolated(Koth koth, Runnable action) {
        try { action.run(); } catch (RuntimeException exception) { configManager.logger().log(Level.SEVERE, "Error processing KOTH " + koth.id(), exception); }
    }

    /**
     * Unlike stop, this cancels every task without firing cancel events. The viewer map is cleared
     * before hideBossBar runs, and hideBossBar then drops the bar of every KOTH the manager knows.
     */
    public void shutdown() {
        if (mobWaveService != null) mobWaveService.shutdown();
        for (TaskHandle task : captureTasks.values()) task.cancel();
        captureTasks.clear();
        progressAccumulators.clear();
        pointProgressAccumulators.clear();
        pointProgressSnapshots.clear();
        bossBarViewers.clear();
        clearAllCaptureVisuals();
        if (deathmatchService != null) deathmatchService.shutdown();
        for (Koth koth : kothManager.all()) hideBossBar(koth);
    }

    /**
     * Resends the fake armor of every highlighted owner to a single viewer. The viewer is skipped
     * when they are the owner, because owners never see their own fake armor.
     */
    public void refreshVisualsForViewer(Player viewer) {
        if (viewer == null || !captureVisualsEnabled()) return;
        for (UUID ownerId : highlightedOwners.values()) {
            Player target = Bukkit.getPlayer(ownerId);
            if (target != null && !target.getUniqueId().equals(viewer.getUniqueId())) sendFakeArmor(viewer, target);
        }
    }

    /**
     * The first pass adds the player to every running KOTH whose region contains them. The second
     * pass removes them from every KOTH they did not enter this time. A player who is inside but
     * no longer valid (bypass permission, spectator, or invisible) is therefore removed with
     * reason "leave", unless a deathmatch still allows them to return.
     */
    public void refreshPlayer(Player player) {
        if (player == null) return;
        Set<String> inside = new HashSet<>();
        Location location = player.getLocation();
        boolean valid = isValidCandidate(player);
        for (Koth koth : kothManager.regionsAt(location)) {
            if (kothService == null || !kothService.isRunning(koth)) continue;
            if (valid) {
                addParticipant(koth, player);
                inside.add(koth.id());
            } else {
                checkBypassedPlayer(koth, player);
            }
        }
        // Without a KothService the scan falls back to every KOTH the manager knows.
        for (Koth koth : kothService == null ? kothManager.all() : kothService.runtimeKoths()) {
            if (!inside.contains(koth.id()) && koth.participants().containsKey(player.getUniqueId())
                    && (deathmatchService == null || !deathmatchService.isAllowedReturn(koth, player.getUniqueId())))
                removeParticipant(koth, player.getUniqueId(), "leave", koth.captureSettings().resetOnLeave());
        }
    }

    /**
     * The reason selects which reset flag applies. "death", "disconnect" and "teleport" have their
     * own settings, and any other reason uses the leave setting.
     */
    public void removePlayer(UUID playerId, String reason) {
        for (Koth koth : kothService == null ? kothManager.all() : kothService.runtimeKoths()) {
            if (!koth.participants().containsKey(playerId)) continue;
            boolean reset = switch (reason) {
                case "death" -> koth.captureSettings().resetOnDeath();
                case "disconnect" -> koth.captureSettings().resetOnDisconnect();
                case "teleport" -> koth.captureSettings().resetOnTeleport();
                default -> koth.captureSettings().resetOnLeave();
            };
            removeParticipant(koth, playerId, reason, reset);
        }
    }

    /**
     * The deathmatches the victim took part in are collected before removePlayer, because removal
     * drops the victim from participants and the filter would then match nothing. Only the first
     * KOTH where the killer's kill yields a winner is won, after which the method returns.
     */
    public void handlePlayerDeath(Player victim, Player killer) {
        if (victim == null) return;
        UUID victimId = victim.getUniqueId();
        UUID killerId = killer == null ? null : killer.getUniqueId();
        List<Koth> affectedDeathmatches = killerId == null || deathmatchService == null ? List.of()
                : (kothService == null ? kothManager.all() : kothService.runtimeKoths()).stream()
                .filter(deathmatchService::isActive)
                .filter(koth -> koth.participants().containsKey(victimId))
                .toList();
        removePlayer(victimId, "death");
        if (killerId == null || affectedDeathmatches.isEmpty()) return;
        for (Koth koth : affectedDeathmatches) {
            ParticipantSnapshot winner = deathmatchService.killWinner(koth, killerId);
            if (winner != null) {
                win(koth, winner);
                return;
            }
        }
    }

    /**
     * Points mode merges stored progress, which includes owners who have left, with the current
     * participants. A current participant overwrites any stored entry with the same key, and
     * stored keys with zero progress are left out. Results are sorted by progress, highest first,
     * then by player name ignoring case, so finishByTimeout with limit 1 gets the leader, and ties
     * go to the alphabetically first name.
     */
    public List<KothParticipantScore> rankedParticipants(Koth koth, int limit) {
        if (koth == null || limit < 1) return List.of();
        if (isPointsMode(koth)) {
            Map<String, KothParticipantScore> scores = new ConcurrentHashMap<>();
            Map<String, ParticipantSnapshot> snapshots = pointProgressSnapshots.getOrDefault(koth.id(), Map.of());
            Map<String, Double> progress = pointProgressAccumulators.getOrDefault(koth.id(), Map.of());
            for (Map.Entry<String, ParticipantSnapshot> entry : snapshots.entrySet()) {
                double value = progress.getOrDefault(entry.getKey(), 0.0D);
                // Fractional points are floored, so 12.9 stored points rank as 12.
                if (value > 0.0D) scores.put(entry.getKey(), new KothParticipantScore(entry.getValue(), Math.max(0, (int) Math.floor(value))));
            }
            for (ParticipantSnapshot snapshot : koth.participants().values()) {
                String key = ownerKey(koth, snapshot);
                // In team ownership, teammates share one key, so the last teammate visited wins
                // that slot.
                if (!key.isBlank()) scores.put(key, new KothParticipantScore(snapshot, participantProgress(koth, snapshot)));
            }
            return scores.values().stream()
                    .sorted(Comparator.comparingInt(KothParticipantScore::progress).reversed()
                            .thenComparing(score -> score.participant().playerName(), String.CASE_INSENSITIVE_ORDER))
                    .limit(limit)
                    .toList();
        }
        // Time mode only knows the current owner's seconds, so every participant who does not
        // match the owner is ranked with 0.
        return koth.participants().values().stream()
                .map(snapshot -> new KothParticipantScore(snapshot, participantProgress(koth, snapshot)))
                .sorted(Comparator.comparingInt(KothParticipantScore::progress).reversed()
                        .thenComparing(score -> score.participant().playerName(), String.CASE_INSENSITIVE_ORDER))
                .limit(limit)
                .toList();
    }

    /**
     * The checks run in a fixed priority order, and the first one that applies ends the tick. The
     * start instant is taken first and later compared with isCurrentRun, so if an event listener
     * stops or restarts the KOTH during this tick, the old tick goes no further.
     */
    void tick(Koth koth) {
        Instant run = koth.startedAt();
        if (run == null || koth.endedAt() != null || koth.finishing()) return;
        if (koth.paused() || koth.status() == KothStatus.PAUSED) {
            updateBossBar(koth);
            updateHologram(koth);
            logDebugState(koth, "pausado");
            return;
        }

        // Expired deathmatch reconnects are removed before the deathmatch and participant checks
        // below, so those checks see the trimmed participant list.
        processExpiredDeathmatchReconnects(koth);

        if (deathmatchService != null && deathmatchService.isActive(koth)) {
            ParticipantSnapshot survivor = deathmatchService.lastAliveWinner(koth);
            if (survivor != null) {
                win(koth, survivor);
                return;
            }
            if (deathmatchService.maxDurationExpired(koth)) {
                logDebugState(koth, "tiempo agotado");
                finishDeathmatchByTimeout(koth);
                return;
            }
        }

        // Once elapsed seconds reach the event duration, a deathmatch is started if the service
        // accepts one. Otherwise the event ends by timeout. A deathmatch that is already running
        // skips this check and relies on its own maximum duration above.
        if (koth.startedAt() != null && koth.elapsed().toSeconds() >= koth.captureSettings().eventDurationSeconds() && (deathmatchService == null || !deathmatchService.isRunning(koth))) {
            if (deathmatchService != null && deathmatchService.begin(koth)) {
                updateBossBar(koth);
                updateHologram(koth);
                return;
            }
            logDebugState(koth, "tiempo agotado");
            finishByTimeout(koth);
            return;
        }

        Map<UUID, ParticipantSnapshot> participants = koth.participants();
        // Falling below the minimum only resets the status and visuals. Stored progress is kept
        // for when enough players return.
        if (participants.size() < koth.captureSettings().minimumPlayers()) {
            koth.status(deathmatchService != null && deathmatchService.isRunning(koth) ? KothStatus.DEATHMATCH : KothStatus.ACTIVE);
            clearCaptureVisual(koth);
            updateBossBar(koth);
            updateHologram(koth);
            logDebugState(koth, "sin capturador (" + participants.size() + "/" + koth.captureSettings().minimumPlayers() + ")");
            return;
        }

        // Survival points mode scores every participant at once, instead of a single owner.
        if (koth.survivalMode() && isPointsMode(koth)) {
            tickSurvival(koth, participants, run);
            return;
        }

        // The zone is contested when more than one team is present or, if teammates may not share
        // it, when more than one player is inside. For example, two players of the same team with
        // allowSameTeamInside false give one team but size 2, so the zone is contested.
        Set<String> teams = new HashSet<>();
        for (ParticipantSnapshot snapshot : participants.values()) teams.add(snapshot.teamId());
        if (teams.size() > 1 || (!koth.captureSettings().allowSameTeamInside() && participants.size() > 1)) {
            contest(koth);
            clearCaptureVisual(koth);
            updateBossBar(koth);
            updateHologram(koth);
            if (isCaptureDebug()) {
                var names = participants.values().stream()
                        .map(p -> p.playerName() + "(" + p.teamName() + ")")
                        .sorted()
                        .toList();
                logDebugState(koth, "disputado: " + String.join(", ", names));
            }
            return;
        }

        // Only one team is present here. The candidate is the participant with the oldest
        // lastSeen, and since addParticipant sets lastSeen on every refresh, that is the one
        // refreshed least recently.
        ParticipantSnapshot candidate = participants.values().stream()
                .min(Comparator.comparing(ParticipantSnapshot::lastSeen))
                .orElse(null);
        // Reachable only when participants is empty, which passes the minimum check only if
        // minimumPlayers is 0 or below.
        if (candidate == null) {
            koth.status(deathmatchService != null && deathmatchService.isRunning(koth) ? KothStatus.DEATHMATCH : KothStatus.ACTIVE);
            clearCaptureVisual(koth);
            updateBossBar(koth);
            updateHologram(koth);
            logDebugState(koth, "sin candidato");
            return;
        }

        // A new owner is needed when nobody holds the zone or the candidate does not match under
        // the owner type. In team ownership, a teammate taking over the same zone is not a new
        // owner and fires no start event.
        boolean newOwner = koth.capturingPlayerId() == null || !ownerMatches(koth, candidate);
        if (newOwner && !beginCapture(koth, candidate)) {
            updateBossBar(koth);
            updateHologram(koth);
            logDebugState(koth, "inicio cancelado por evento");
            return;
        }
        // beginCapture fires an event whose listeners may have ended or restarted this run.
        if (!isCurrentRun(koth, run)) return;

        // CAPTURING must be set before updateCaptureVisual, which clears the highlight for any
        // other status.
        koth.status(KothStatus.CAPTURING);
        runIsolated(koth, () -> updateCaptureVisual(koth));
        // Worked example: required 60, previous 59.5 and increment 0.5 give next 60.0, so the goal
        // is reached. The 0.000001 margin absorbs floating-point drift from summed increments, and
        // current is clamped so progress never exceeds required.
        double previous = activeProgressAccumulator(koth, candidate);
        double next = previous + progressIncrement(koth);
        int required = requiredProgress(koth);
        boolean reached = next + 0.000001D >= required;
        double current = reached ? required : next;
        // If the deathmatch service disables capture completion, progress still reaches the goal
        // but no win is triggered.
        boolean canWin = deathmatchService == null || deathmatchService.captureCompletionEnabled(koth);
        storeActiveProgress(koth, candidate, current);
        // The displayed value is taken after storeActiveProgress has floored the accumulator into
        // the Koth.
        int currentDisplay = progressValue(koth);
        runIsolated(koth, () -> Bukkit.getPluginManager().callEvent(new KothCaptureProgressEvent(koth, candidate.playerId(), currentDisplay)));
        if (!isCurrentRun(koth, run)) return;

        // Counts whole points crossed this tick. For example, previous 4.8 and current 5.3 give 5
        // - 4 = 1.
        int earnedCapturePoints = earnedCapturePoints(koth, previous, current);
        runIsolated(koth, () -> playerDataService.cached(candidate.playerId()).ifPresent(data -> {
            // Capture ticks are summed per player and only whole seconds are added, so with the
            // default 10-tick interval every second tick adds 1 second.
            int ticks = uncountedCaptureTicks.merge(candidate.playerId(), captureIntervalTicks, Integer::sum);
            uncountedCaptureTicks.put(candidate.playerId(), ticks % 20);
            data.totalCaptureSeconds(data.totalCaptureSeconds() + ticks / 20);
            if (earnedCapturePoints > 0) data.recordCapturePoints(earnedCapturePoints);
            playerDataService.markDirty(candidate.playerId());
        }));
        runIsolated(koth, () -> updateBossBar(koth));
        runIsolated(koth, () -> updateHologram(koth));
        logDebugState(koth, reached && !canWin ? "meta alcanzada con capture-completed: false" : "capturando desde " + candidate.playerName() + " (" + candidate.teamName() + ")");
        logDebugProgress(koth, currentDisplay, required);
        // Passing the run makes claimFinish reject the win if this run has already been replaced.
        if (reached && canWin) win(koth, candidate, run);
    }

    /**
     * In survival, every participant gains the same increment each tick, capped at required, under
     * a per-player key whatever the owner type. Iteration order is lastSeen, then playerId, and
     * the leader is replaced only on a strictly higher total, so on a tie the earlier participant
     * in that order stays leader. The leader becomes owner directly, without a start event or
     * progress-mode handling.
     */
    private void tickSurvival(Koth koth, Map<UUID, ParticipantSnapshot> participants, Instant run) {
        double increment = progressIncrement(koth);
        int required = requiredProgress(koth);
        ParticipantSnapshot leader = null;
        double best = -1.0D;
        List<ParticipantSnapshot> ordered = participants.values().stream()
                .sorted(Comparator.comparing(ParticipantSnapshot::lastSeen).thenComparing(ParticipantSnapshot::playerId))
                .toList();
        for (ParticipantSnapshot participant : ordered) {
            String key = ownerKey(koth, participant);
            // Progress is stored per player, so players keep their totals while others lead.
            double previous = pointProgress(koth).getOrDefault(key, 0.0D);
            double current = Math.min(required, previous + increment);
            pointProgress(koth).put(key, current);
            pointProgressSnapshots(koth).put(key, participant);
            int earned = earnedCapturePoints(koth, previous, current);
            if (earned > 0) runIsolated(koth, () -> playerDataService.cached(participant.playerId()).ifPresent(data -> {
                data.recordCapturePoints(earned);
                playerDataService.markDirty(participant.playerId());
            }));
            if (current > best) {
                best = current;
                leader = participant;
            }
        }
        // leader is null only when participants is empty.
        if (leader == null || !isCurrentRun(koth, run)) return;
        koth.captureOwner(leader);
        koth.status(KothStatus.CAPTURING);
        // The Koth shows the leader's floored total as the KOTH's progress.
        setProgress(koth, best);
        logDebugProgress(koth, progressValue(koth), required);
        runIsolated(koth, () -> updateBossBar(koth));
        runIsolated(koth, () -> updateHologram(koth));
        if (best + 0.000001D >= required && (deathmatchService == null || deathmatchService.captureCompletionEnabled(koth))) win(koth, leader, run);
    }

    /**
     * The same run means the same startedAt instant, not ended, not paused and not finishing.
     * Otherwise deferred or in-progress work must stop.
     */
    private boolean isCurrentRun(Koth koth, Instant run) {
        return run != null && run.equals(koth.startedAt()) && koth.endedAt() == null && !koth.paused() && !koth.finishing();
    }

    /**
     * If a listener cancels the contested event, status and progress are left untouched. The
     * webhook fires only on the transition into CONTESTED, never on later contested ticks, and
     * never while a deathmatch runs. RESET wipes the owner's progress and clears ownership, DECAY
     * subtracts one tick's decay, and any other behavior keeps progress frozen.
     */
    private void contest(Koth koth) {
        KothContestedEvent event = new KothContestedEvent(koth);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        boolean deathmatchRunning = deathmatchService != null && deathmatchService.isRunning(koth);
        if (webhookService != null && koth.status() != KothStatus.CONTESTED && !deathmatchRunning) webhookService.send("contested",
                null, PlaceholderContext.of(koth));
        koth.status(deathmatchRunning ? KothStatus.DEATHMATCH : KothStatus.CONTESTED);
        ContestedBehavior behavior = koth.captureSettings().contestedBehavior();
        if (behavior == ContestedBehavior.RESET) {
            resetActiveProgress(koth);
            koth.clearCaptureOwner();
        } else if (behavior == ContestedBehavior.DECAY) {
            decayActiveProgress(koth, progressDecay(koth));
        }
    }

    /**
     * Listeners may cancel the start event, and they may also end the run while handling it; both
     * cases return false. When a different owner takes over, progressMode handles the previous
     * owner's progress before captureOwner switches, because the reset and scale helpers find
     * their entry through the current owner's key. In time mode the single accumulator carries
     * over to the new owner (DECAY turns 40.0 into 20.0). In points mode loadOwnerProgress then
     * shows the new owner's own stored total.
     */
    private boolean beginCapture(Koth koth, ParticipantSnapshot snapshot) {
        Instant run = koth.startedAt();
        KothCaptureStartEvent event = new KothCaptureStartEvent(koth, snapshot.playerId(), snapshot.playerName(), snapshot.teamId(), snapshot.teamName());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !isCurrentRun(koth, run)) {
            logDebugState(koth, "inicio cancelado por evento");
            return false;
        }
        if (webhookService != null) runIsolated(koth, () -> webhookService.send("capture-start",
                Bukkit.getPlayer(snapshot.playerId()),
                PlaceholderContext.builder()
                        .koth(koth)
                        .value("capture_player", snapshot.playerName())
                        .value("capture_team", snapshot.teamName())
                        .build()));
        if (koth.capturingPlayerId() != null && !ownerMatches(koth, snapshot)) {
            ProgressMode mode = koth.captureSettings().progressMode();
            if (mode == ProgressMode.RESET) resetActiveProgress(koth);
            else if (mode == ProgressMode.DECAY) scaleActiveProgress(koth, 0.5D);
        }
        koth.captureOwner(snapshot);
        loadOwnerProgress(koth, snapshot);
        runIsolated(koth, () -> playerDataService.cached(snapshot.playerId()).ifPresent(data -> {
            data.recordCaptureStarted();
            playerDataService.markDirty(snapshot.playerId());
        }));
        return true;
    }

    /**
     * Uses the current start instant, for callers that have no tick run at hand, such as death
     * handling and timeout.
     */
    private void win(Koth koth, ParticipantSnapshot winner) {
        win(koth, winner, koth.startedAt());
    }

    /**
     * claimFinish lets only one caller finish a run, so concurrent triggers cannot pay out twice.
     * Each step catches Throwable on its own, so a failing webhook or reward does not block stats
     * or history, and the finally block always hands the KOTH to KothService.finish once the claim
     * has succeeded.
     */
    private void win(Koth koth, ParticipantSnapshot winner, Instant run) {
        if (!koth.claimFinish(run)) return;
        try {
            // Participant ids and reward groups are copied before rewards run, so the history
            // keeps the state at the moment of winning.
            KothHistoryEntry history = new KothHistoryEntry(0L, koth.id(), koth.displayName(), winner.playerId(),
                    winner.playerName(), winner.teamId(), winner.teamName(), Instant.now(),
                    koth.elapsed().toSeconds(), List.copyOf(koth.participants().keySet()), progressValue(koth), new ArrayList<>(koth.rewardGroups()));

            if (isCaptureDebug()) configManager.logger().info("KOTH " + koth.id() + " ganado por " + winner.playerName() + " con " + progressValue(koth) + "/" + requiredProgress(koth));

            try {
                Bukkit.getPluginManager().callEvent(new KothWinEvent(koth, winner.playerId(), winner.playerName(), winner.teamId(), winner.teamName()));
            } catch (Throwable t) { configManager.logger().log(Level.SEVERE, "Error calling KothWinEvent for KOTH " + koth.id(), t); }

            Player player = Bukkit.getPlayer(winner.playerId());

            if (webhookService != null) {
                try {
                    webhookService.send("victory", player, PlaceholderContext.builder()
                            .player(player)
                            .koth(koth)
                            .value("capture_player", winner.playerName())
                            .value("capture_team", winner.teamName())
                            .build());
                } catch (Throwable t) { configManager.logger().log(Level.WARNING, "Error sending victory webhook for KOTH " + koth.id(), t); }
            }

            try {
                announceWinner(koth, player, winner);
            } catch (Throwable t) { configManager.logger().log(Level.WARNING, "Error announcing winner for KOTH " + koth.id(), t); }

            // Winner rewards are only given while the winner is online. An offline winner still
            // gets stats and history.
            if (player != null) {
                try {
                    giveRewardGroups(player, koth, koth.rewardGroups(), "winner");
                } catch (Throwable t) { configManager.logger().log(Level.SEVERE, "Error executing winner rewards for KOTH " + koth.id(), t); }
            }

            try {
                giveParticipationRewards(koth, winner.playerId(), history.participants());
            } catch (Throwable t) { configManager.logger().log(Level.SEVERE, "Error executing participation rewards for KOTH " + koth.id(), t); }

            try {
                playerDataService.cached(winner.playerId()).ifPresent(data -> {
                    // Points mode gives no flat win bonus, because points were already recorded
                    // tick by tick.
                    int winPoints = isPointsMode(koth) ? 0 : configManager.config().getInt("statistics.points-per-win", 10);
                    data.recordWin(winPoints);
                    playerDataService.markDirty(winner.playerId());
                });
            } catch (Throwable t) { configManager.logger().log(Level.WARNING, "Error updating player stats for KOTH " + koth.id(), t); }

            try {
                // Saving is asynchronous, so a failure is logged from the completion callback. The
                // surrounding catch covers failures raised before the future is returned.
                storageProvider.saveHistory(history).whenComplete((ignored, failure) -> { if (failure != null) configManager.logger().log(Level.SEVERE, "Error saving history for KOTH " + koth.id(), failure); });
            } catch (Throwable t) { configManager.logger().log(Level.SEVERE, "Error saving history for KOTH " + koth.id(), t); }
        } finally {
            if (kothService != null) kothService.finish(koth, run);
        }
    }

    /**
     * The deathmatch is stopped first, then the normal timeout path decides between awarding the
     * leader and stopping.
     */
    private void finishDeathmatchByTimeout(Koth koth) {
        if (deathmatchService != null) deathmatchService.stop(koth);
        finishByTimeout(koth);
    }

    /**
     * Players whose deathmatch reconnect window has expired are removed as though they had
     * disconnected, using the disconnect reset setting.
     */
    private void processExpiredDeathmatchReconnects(Koth koth) {
        if (deathmatchService == null) return;
        for (UUID playerId : deathmatchService.expiredReconnects(koth)) {
            if (koth.participants().containsKey(playerId)) removeParticipant(koth, playerId, "deathmatch-reconnect-expired", koth.captureSettings().resetOnDisconnect());
        }
    }

    /**
     * The winner is skipped and offline participants receive nothing. Each player is isolated, so
     * one failure does not stop the rest.
     */
    private void giveParticipationRewards(Koth koth, UUID winnerId, List<UUID> participants) {
        for (UUID participantId : participants) {
            if (participantId.equals(winnerId)) continue;
            Player p = Bukkit.getPlayer(participantId);
            if (p != null) runIsolated(koth, () -> giveRewardGroups(p, koth, koth.participationRewardGroups(), "participation"));
        }
    }

    /**
     * An empty or null list falls back to the named group. Each configured group without a rewards
     * section is replaced by the fallback when that section exists, and the LinkedHashSet keeps
     * order while merging duplicates. Example: ["vip", "missing"] with a "winner" section gives
     * vip, then winner, and "missing" is warned about once until reload.
     */
    private void giveRewardGroups(Player player, Koth koth, List<String> rewardGroups, String fallbackGroup) {
        List<String> groups = rewardGroups == null || rewardGroups.isEmpty() ? List.of(fallbackGroup) : rewardGroups;
        Set<String> resolvedGroups = new LinkedHashSet<>();
        FileConfiguration rewards = configManager.rewards();
        boolean hasFallback = rewards != null && rewards.isConfigurationSection("rewards." + fallbackGroup);
        for (String group : groups) {
            if (group == null || group.isBlank()) continue;
            if (rewards != null && rewards.isConfigurationSection("rewards." + group)) {
                resolvedGroups.add(group);
                continue;
            }
            if (warnedMissingRewardGroups.add(group)) {
                String action = hasFallback
                        ? " Se usará '" + fallbackGroup + "'."
                        : " El grupo por defecto tampoco está disponible.";
                configManager.logger().warning("[DorleDex] Grupo de recompensas '" + group + "' no válido para KOTH "
                        + koth.id() + "." + action);
            }
            if (hasFallback) resolvedGroups.add(fallbackGroup);
        }
        for (String group : resolvedGroups) {
            try {
                rewardService.give(player, koth, group);
            } catch (RuntimeException exception) {
                configManager.logger().log(Level.SEVERE, "Error delivering reward group " + group + " for " + koth.id(), exception);
            }
        }
    }

    /**
     * Both flags must be on. A blank or null permission sends the message to everyone, and each
     * message is sent from that player's own entity task.
     */
    private void announceWinner(Koth koth, Player winnerPlayer, ParticipantSnapshot winner) {
        if (!configManager.config().getBoolean("announcements.enabled", true) || !configManager.config().getBoolean("announcements.winner", true)) return;
        PlaceholderContext context = PlaceholderContext.builder()
                .player(winnerPlayer)
                .koth(koth)
                .value("winner", winner.playerName())
                .value("winner_uuid", winner.playerId())
                .value("winner_team", winner.teamName())
                .value("capture_player", winner.playerName())
                .value("capture_team", winner.teamName())
                .build();
        String permission = configManager.config().getString("announcements.permission", "dorledex.player.notifications");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) continue;
            scheduler.runEntity(player, () -> textService.send(player, "lang:messages.announcement.winner", context));
        }
    }

    /**
     * Highlights only while the KOTH is CAPTURING with an owner and visuals are enabled. Otherwise
     * the current highlight is cleared. When ownership moves, the previous player is restored
     * unless another KOTH still highlights them, and an offline owner clears the highlight.
     */
    private void updateCaptureVisual(Koth koth) {
        UUID ownerId = koth.capturingPlayerId();
        if (!captureVisualsEnabled() || ownerId == null || koth.status() != KothStatus.CAPTURING) {
            clearCaptureVisual(koth);
            return;
        }
        UUID previous = highlightedOwners.get(koth.id());
        if (previous != null && !previous.equals(ownerId)) restoreHighlightedOwner(koth.id(), previous);
        Player target = Bukkit.getPlayer(ownerId);
        if (target == null) {
            clearCaptureVisual(koth);
            return;
        }
        highlightedOwners.put(koth.id(), ownerId);
        applyFakeArmor(target);
    }

    /**
     * Removes this KOTH's entry first, so containsValue only finds other KOTHs highlighting the
     * same player.
     */
    private void clearCaptureVisual(Koth koth) {
        UUID ownerId = highlightedOwners.remove(koth.id());
        if (ownerId != null && !highlightedOwners.containsValue(ownerId)) restorePlayerVisual(ownerId);
    }

    /**
     * The owners are copied before the map is cleared, so each player is restored once even if
     * several KOTHs highlighted them.
     */
    private void clearAllCaptureVisuals() {
        Set<UUID> owners = new HashSet<>(highlightedOwners.values());
        highlightedOwners.clear();
        for (UUID ownerId : owners) restorePlayerVisual(ownerId);
    }

    /**
     * Skips the current KOTH's entry, which at this point still holds the previous owner.
     */
    private void restoreHighlightedOwner(String currentKothId, UUID ownerId) {
        if (ownerId == null) return;
        boolean stillHighlighted = highlightedOwners.entrySet().stream()
                .anyMatch(entry -> !entry.getKey().equals(currentKothId) && ownerId.equals(entry.getValue()));
        if (!stillHighlighted) restorePlayerVisual(ownerId);
    }

    private boolean captureVisualsEnabled() {
        return configManager.config().getBoolean("capture-visuals.enabled", true)
                && configManager.config().getBoolean("capture-visuals.armor.enabled", true);
    }

    /**
     * Sends client-side equipment to every other online player, each from the viewer's entity
     * task. The real inventory is never changed.
     */
    private void applyFakeArmor(Player target) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(target.getUniqueId())) continue;
            scheduler.runEntity(viewer, () -> sendFakeArmor(viewer, target));
        }
    }

    /**
     * Nothing can be resent to viewers when the former owner is offline.
     */
    private void restorePlayerVisual(UUID ownerId) {
        Player target = Bukkit.getPlayer(ownerId);
        if (target == null) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(target.getUniqueId())) continue;
            scheduler.runEntity(viewer, () -> sendActualArmor(viewer, target));
        }
    }

    /**
     * The color and each slot toggle are read from config on every call, so config edits apply on
     * the next resend.
     */
    private void sendFakeArmor(Player viewer, Player target) {
        Color color = configuredArmorColor();
        if (configManager.config().getBoolean("capture-visuals.armor.helmet", true))
            sendEquipment(viewer, target, EquipmentSlot.HEAD, fakeLeatherArmor(Material.LEATHER_HELMET, color));
        if (configManager.config().getBoolean("capture-visuals.armor.chestplate", true))
            sendEquipment(viewer, target, EquipmentSlot.CHEST, fakeLeatherArmor(Material.LEATHER_CHESTPLATE, color));
        if (configManager.config().getBoolean("capture-visuals.armor.leggings", true))
            sendEquipment(viewer, target, EquipmentSlot.LEGS, fakeLeatherArmor(Material.LEATHER_LEGGINGS, color));
        if (configManager.config().getBoolean("capture-visuals.armor.boots", true))
            sendEquipment(viewer, target, EquipmentSlot.FEET, fakeLeatherArmor(Material.LEATHER_BOOTS, color));
    }

    /**
     * Resends the target's real armor to hide the fake pieces. Empty slots are sent as air, so the
     * fake item does not stay visible.
     */
    private void sendActualArmor(Player viewer, Player target) {
        PlayerInventory inventory = target.getInventory();
        sendEquipment(viewer, target, EquipmentSlot.HEAD, cleanItem(inventory.getHelmet()));
        sendEquipment(viewer, target, EquipmentSlot.CHEST, cleanItem(inventory.getChestplate()));
        sendEquipment(viewer, target, EquipmentSlot.LEGS, cleanItem(inventory.getLeggings()));
        sendEquipment(viewer, target, EquipmentSlot.FEET, cleanItem(inventory.getBoots()));
    }

    /**
     * Failures are ignored per slot, so one failing equipment change does not stop the remaining
     * slots.
     */
    private void sendEquipment(Player viewer, Player target, EquipmentSlot slot, ItemStack item) {
        try { viewer.sendEquipmentChange(target, slot, item); } catch (RuntimeException ignored) { }
    }

    private ItemStack fakeLeatherArmor(Material material, Color color) {
        ItemStack item = new ItemStack(material);
        if (item.getItemMeta() instanceof LeatherArmorMeta meta) {
            meta.setColor(color);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Sends a copy of the item, and air for a null or empty slot.
     */
    private ItemStack cleanItem(ItemStack item) {
        return item == null || item.getType().isAir() ? new ItemStack(Material.AIR) : item.clone();
    }

    /**
     * Accepts "#RRGGBB", "0xRRGGBB", "r,g,b" with each part clamped to 0-255, or a color name. A
     * blank value or a number that cannot be parsed gives LIME. Example: "300, -5, 128" becomes
     * (255, 0, 128).
     */
    private Color configuredArmorColor() {
        String configured = configManager.config().getString("capture-visuals.armor.color", "GREEN");
        if (configured == null || configured.isBlank()) return Color.LIME;
        String value = configured.trim();
        try {
            if (value.startsWith("#") && value.length() == 7)
                return Color.fromRGB(Integer.parseInt(value.substring(1), 16));
            if (value.toLowerCase(Locale.ROOT).startsWith("0x") && value.length() == 8)
                return Color.fromRGB(Integer.parseInt(value.substring(2), 16));
            String[] rgb = value.split(",");
            if (rgb.length == 3)
                return Color.fromRGB(clampColor(Integer.parseInt(rgb[0].trim())), clampColor(Integer.parseInt(rgb[1].trim())), clampColor(Integer.parseInt(rgb[2].trim())));
        } catch (NumberFormatException ignored) {
            return Color.LIME;
        }
        // Names are upper-cased and spaces and hyphens become underscores, so "dark green" matches
        // DARK_GREEN. Unknown names give LIME.
        return switch (value.toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_')) {
            case "WHITE", "BLANCO" -> Color.WHITE;
            case "BLACK", "NEGRO" -> Color.BLACK;
            case "RED", "ROJO" -> Color.RED;
            case "YELLOW", "AMARILLO" -> Color.YELLOW;
            case "GREEN", "VERDE", "LIME", "LIMA" -> Color.LIME;
            case "DARK_GREEN", "VERDE_OSCURO" -> Color.GREEN;
            case "AQUA", "CYAN", "CIAN" -> Color.AQUA;
            case "BLUE", "AZUL" -> Color.BLUE;
            case "ORANGE", "NARANJA" -> Color.ORANGE;
            case "PURPLE", "MORADO", "PURPURA" -> Color.PURPLE;
            case "FUCHSIA", "PINK", "ROSA" -> Color.FUCHSIA;
            case "GRAY", "GREY", "GRIS" -> Color.GRAY;
            default -> Color.LIME;
        };
    }

    private int clampColor(int value) { return Math.max(0, Math.min(255, value)); }

    /**
     * The snapshot is replaced on every call, which refreshes team and lastSeen. Participation is
     * recorded only when the player was not already inside.
     */
    void addParticipant(Koth koth, Player player) {
        TeamIdentity team = teamRegistry.resolve(player);
        ParticipantSnapshot snapshot = new ParticipantSnapshot(player.getUniqueId(), player.getName(), team.id(), team.displayName(), Instant.now());
        ParticipantSnapshot previous = koth.participants().put(player.getUniqueId(), snapshot);
        if (previous == null) {
            playerDataService.requireCached(player).recordParticipation();
            playerDataService.markDirty(player.getUniqueId());
        }
    }

    /**
     * In survival points mode, stored progress is dropped only when a reset applies. If the leader
     * leaves, the display is zeroed and the next tick picks a new leader, without a cancel event.
     * In other modes only the owner's removal matters: it fires a cancel event and resets progress
     * on the flag or RESET mode. Otherwise points mode zeroes only the display, keeping the
     * accumulator so the owner can resume. In team ownership, a remaining teammate restarts
     * through beginCapture with the team's stored points.
     */
    private void removeParticipant(Koth koth, UUID playerId, String reason, boolean resetOwnerProgress) {
        ParticipantSnapshot removed = koth.participants().remove(playerId);
        if (koth.survivalMode() && isPointsMode(koth)) {
            if (removed != null && resetOwnerProgress) {
                String key = ownerKey(koth, removed);
                pointProgress(koth).remove(key);
                pointProgressSnapshots(koth).remove(key);
            }
            if (playerId.equals(koth.capturingPlayerId())) {
                koth.capturePoints(0);
                koth.clearCaptureOwner();
                koth.status(deathmatchService != null && deathmatchService.isRunning(koth) ? KothStatus.DEATHMATCH : KothStatus.ACTIVE);
            }
            return;
        }
        if (koth.capturingPlayerId() != null && koth.capturingPlayerId().equals(playerId)) {
            Bukkit.getPluginManager().callEvent(new KothCaptureCancelEvent(koth, playerId, reason));
            if (resetOwnerProgress || koth.captureSettings().progressMode() == ProgressMode.RESET) resetActiveProgress(koth);
            else if (isPointsMode(koth)) koth.capturePoints(0);
            clearCaptureVisual(koth);
            koth.clearCaptureOwner();
            koth.status(deathmatchService != null && deathmatchService.isRunning(koth) ? KothStatus.DEATHMATCH : KothStatus.ACTIVE);
        }
    }

    /**
     * Player ownership compares player ids, and team, clan and faction ownership compare team ids.
     * A missing owner never matches.
     */
    private boolean ownerMatches(Koth koth, ParticipantSnapshot snapshot) {
        return switch (koth.captureSettings().ownerType()) {
            case PLAYER -> snapshot.playerId().equals(koth.capturingPlayerId());
            case TEAM, CLAN, FACTION -> snapshot.teamId().equals(koth.capturingTeamId());
        };
    }

    /**
     * Bypass permission and spectator mode always exclude a player. Invisibility excludes them
     * unless capture.ignore-invisible is false.
     */
    private boolean isValidCandidate(Player player) {
        if (player.hasPermission("dorledex.admin.bypass.capture")) return false;
        if (player.getGameMode() == GameMode.SPECTATOR) return false;
        return !configManager.config().getBoolean("capture.ignore-invisible", true) || !player.isInvisible();
    }

    /**
     * Each check runs later on the player's entity task, so it first confirms the run is still
     * current and the player is still inside the region.
     */
    private void refreshOnlinePlayers(Koth koth) {
        Instant run = koth.startedAt();
        for (Player player : Bukkit.getOnlinePlayers()) {
            scheduler.runEntity(player, () -> {
                if (!isCurrentRun(koth, run) || koth.region() == null || !koth.region().contains(player.getLocation())) return;
                if (isValidCandidate(player)) addParticipant(koth, player);
                else checkBypassedPlayer(koth, player);
            });
        }
    }

    private boolean isCaptureDebug() {
        return configManager.config().getBoolean("debug.capture", false);
    }

    /**
     * Logs only when the state text differs from the last one logged for this KOTH.
     */
    private void logDebugState(Koth koth, String state) {
        if (!isCaptureDebug() || koth == null) return;
        String previous = lastDebugState.put(koth.id(), state);
        if (!state.equals(previous)) configManager.logger().info("[DorleDex] [debug.capture] [" + koth.id() + "] Estado: " + state);
    }

    /**
     * Logs every multiple of 10 plus the last four values up to required, skipping repeats. With
     * required 60, that is 0, 10, 20, 30, 40, 50, 57, 58, 59 and 60.
     */
    private void logDebugProgress(Koth koth, int current, int required) {
        if (!isCaptureDebug() || koth == null) return;
        boolean shouldLog = current % 10 == 0 || (current >= required - 3 && current <= required);
        if (!shouldLog) return;
        Integer last = lastLoggedProgress.put(koth.id(), current);
        if (last == null || last != current) {
            configManager.logger().info("[DorleDex] [debug.capture] [" + koth.id() + "] Progreso: " + current + "/" + required);
        }
    }

    /**
     * Debug-only. The reason follows the same order as isValidCandidate, and each KOTH, player and
     * reason combination is logged once until start or stop clears the keys.
     */
    private void checkBypassedPlayer(Koth koth, Player player) {
        if (!isCaptureDebug() || koth == null || player == null) return;
        if (koth.region() == null || !koth.region().contains(player.getLocation())) return;
        if (isValidCandidate(player)) return;

        String reason;
        if (player.hasPermission("dorledex.admin.bypass.capture")) reason = "dorledex.admin.bypass.capture";
        else if (player.getGameMode() == GameMode.SPECTATOR) reason = "espectador";
        else reason = "invisible";

        String key = koth.id() + ":" + player.getUniqueId() + ":" + reason;
        if (warnedBypassedPlayers.add(key)) {
            configManager.logger().info("[DorleDex] [debug.capture] [" + koth.id() + "] Jugador " + player.getName() + " dentro no cuenta (" + reason + ")");
        }
    }

    /**
     * The bar is created on first use, and its color, style, title and progress are refreshed on
     * every call. The viewer map is swapped in one put, and players are only added or removed
     * where the previous and current sets differ. Each deferred task rechecks that the bar and the
     * viewer entry are still current, so a task that runs after a newer update or after
     * hideBossBar cannot re-add or wrongly remove a player.
     */
    private void updateBossBar(Koth koth) {
        if (!configManager.config().getBoolean("bossbar.enabled", true)) {
            hideBossBar(koth);
            return;
        }
        BossBar bar = bossBars.computeIfAbsent(koth.id(), ignored -> Bukkit.createBossBar("", configuredBossBarColor(), configuredBossBarOverlay()));
        bar.setColor(configuredBossBarColor());
        bar.setStyle(configuredBossBarOverlay());
        bar.setTitle(textService.legacy(Bukkit.getConsoleSender(), configManager.config().getString("bossbar.title",
                "<red><bold>KOTH:</bold> <white><koth_name> <gray>- <yellow><remaining_time>"),
                PlaceholderContext.of(koth)));
        float progress = configManager.config().getBoolean("bossbar.progress", true) ? bossBarProgress(koth) : 1.0F;
        bar.setProgress(progress);
        String id = koth.id();
        String permission = configManager.config().getString("bossbar.permission", "");
        String visibility = configManager.config().getString("bossbar.visibility", "WORLD").toUpperCase(Locale.ROOT);
        double range = Math.max(0.0D, configManager.config().getDouble("bossbar.range-blocks", 48.0D));
        // GLOBAL and PARTICIPANTS do not need a location. WORLD, the default, and any other value
        // use the KOTH center.
        Location center = switch (visibility) {
            case "GLOBAL", "PARTICIPANTS", "PARTICIPANT" -> null;
            default -> koth.center() == null ? null : koth.center().toLocation();
        };

        Map<UUID, Player> currentViewers = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (shouldSeeBossBar(koth, player, permission, visibility, center, range)) {
                currentViewers.put(player.getUniqueId(), player);
            }
        }
        Map<UUID, Player> previous = bossBarViewers.put(id, currentViewers);

        for (Map.Entry<UUID, Player> viewer : currentViewers.entrySet()) {
            UUID playerId = viewer.getKey();
            Player player = viewer.getValue();
            if (previous != null && previous.get(playerId) == player) continue;
            scheduler.runEntity(player, () -> {
                if (bossBars.get(id) == bar && bossBarViewers.getOrDefault(id, Map.of()).get(playerId) == player) bar.addPlayer(player);
            });
        }
        if (previous == null) return;
        for (Map.Entry<UUID, Player> viewer : previous.entrySet()) {
            UUID playerId = viewer.getKey();
            Player player = viewer.getValue();
            // Offline players are skipped because there is nobody to send the removal to.
            if (currentViewers.get(playerId) != player && player.isOnline()) {
                scheduler.runEntity(player, () -> {
                    if (bossBars.get(id) != bar || bossBarViewers.getOrDefault(id, Map.of()).get(playerId) != player) bar.removePlayer(player);
                });
            }
        }
    }

    /**
     * The permission check comes first. ALL and WORLD need the same world as the center, and any
     * other value not listed falls back to the region or range check.
     */
    private boolean shouldSeeBossBar(Koth koth, Player player, String permission, String visibility, Location center, double range) {
        if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) return false;
        return switch (visibility) {
            case "GLOBAL" -> true;
            case "ALL", "WORLD" -> center != null && player.getWorld().equals(center.getWorld());
            case "PARTICIPANTS", "PARTICIPANT" -> koth.participants().containsKey(player.getUniqueId());
            default -> isNearKoth(koth, player, center, range);
        };
    }

    /**
     * Standing in the region always counts. A range of 0 covers the whole world, and range 48
     * allows a distanceSquared of up to 2304.
     */
    private boolean isNearKoth(Koth koth, Player player, Location center, double range) {
        Location playerLocation = player.getLocation();
        if (koth.region() != null && koth.region().contains(playerLocation)) return true;
        if (center == null || center.getWorld() == null || !player.getWorld().equals(center.getWorld())) return false;
        return range <= 0.0D || playerLocation.distanceSquared(center) <= range * range;
    }

    /**
     * A blank or unknown value falls back to RED.
     */
    private BarColor configuredBossBarColor() {
        String value = configManager.config().getString("bossbar.color", "RED");
        if (value == null || value.isBlank()) return BarColor.RED;
        try { return BarColor.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return BarColor.RED; }
    }

    /**
     * A blank or unknown value falls back to SOLID.
     */
    private BarStyle configuredBossBarOverlay() {
        String value = configManager.config().getString("bossbar.overlay", "PROGRESS");
        if (value == null || value.isBlank()) return BarStyle.SOLID;
        try { return BarStyle.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return BarStyle.SOLID; }
    }

    /**
     * Removing the viewer map too makes pending add tasks in updateBossBar see a stale bar and
     * skip, while the scheduled removals detach every online player.
     */
    private void hideBossBar(Koth koth) {
        BossBar bar = bossBars.remove(koth.id());
        bossBarViewers.remove(koth.id());
        if (bar == null) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            scheduler.runEntity(player, () -> bar.removePlayer(player));
        }
    }

    private void updateHologram(Koth koth) {
        if (hologramService != null) hologramService.update(koth);
    }

    /**
     * CAPTURE modes show capture percentage. Otherwise the bar shows remaining time: duration 300
     * and elapsed 120 give 180 / 300 = 0.6. Duration is floored at 1 to avoid dividing by zero.
     */
    private float bossBarProgress(Koth koth) {
        String mode = configManager.config().getString("bossbar.progress-mode", "TIME").toUpperCase(Locale.ROOT);
        if ("CAPTURE".equals(mode) || "CAPTURE_PROGRESS".equals(mode))
            return (float) Math.max(0.0D, Math.min(1.0D, koth.progressPercentage() / 100.0D));
        long elapsed = Math.max(0L, koth.elapsed().toSeconds());
        int duration = Math.max(1, koth.captureSettings().eventDurationSeconds());
        double remaining = Math.max(0.0D, duration - elapsed);
        return (float) Math.max(0.0D, Math.min(1.0D, remaining / duration));
    }

    /**
     * When configured, the top-ranked participant wins if they have any progress at all, with ties
     * broken by name. Otherwise the KOTH is stopped with FINISHED status and no winner.
     */
    private void finishByTimeout(Koth koth) {
        if (koth.captureSettings().awardHighestProgressOnTimeout()) {
            KothParticipantScore winner = rankedParticipants(koth, 1).stream().findFirst().orElse(null);
            if (winner != null && winner.progress() > 0) {
                setProgress(koth, winner.progress());
                koth.captureOwner(winner.participant());
                win(koth, winner.participant());
                return;
            }
        }
        if (kothService != null) kothService.stop(koth.id(), KothStatus.FINISHED);
    }

    private int progressValue(Koth koth) {
        return koth.progressValue();
    }

    private int requiredProgress(Koth koth) {
        return koth.requiredProgress();
    }

    /**
     * Returns the progress one tick is worth: a 10-tick interval gives 0.5 seconds, or 1.0 points
     * at 2 points per second.
     */
    private double progressIncrement(Koth koth) {
        double seconds = captureIntervalTicks / 20.0D;
        if (koth.captureSettings().mode() == CaptureMode.POINTS)
            return koth.captureSettings().pointsPerSecond() * seconds;
        return seconds;
    }

    /**
     * Same shape as progressIncrement, but points mode uses the decay rate.
     */
    private double progressDecay(Koth koth) {
        double seconds = captureIntervalTicks / 20.0D;
        if (koth.captureSettings().mode() == CaptureMode.POINTS)
            return koth.captureSettings().pointsDecayPerSecond() * seconds;
        return seconds;
    }

    /**
     * Time mode earns no capture points. Flooring both ends counts only whole-number boundaries
     * crossed.
     */
    private int earnedCapturePoints(Koth koth, double previous, double current) {
        if (!isPointsMode(koth)) return 0;
        return Math.max(0, (int) Math.floor(current) - (int) Math.floor(previous));
    }

    /**
     * Floors into the Koth field that matches the mode, so 59.9 is shown as 59.
     */
    private void setProgress(Koth koth, double value) {
        int progress = (int) Math.floor(value);
        if (koth.captureSettings().mode() == CaptureMode.POINTS) koth.capturePoints(progress);
        else koth.progressSeconds(progress);
    }

    private boolean isPointsMode(Koth koth) {
        return koth.captureSettings().mode() == CaptureMode.POINTS;
    }

    /**
     * Falls back to the displayed progress when no accumulator exists for this KOTH.
     */
    double activeProgressAccumulator(Koth koth) {
        return progressAccumulators.getOrDefault(koth.id(), (double) progressValue(koth));
    }

    /**
     * Points mode reads the candidate's own key, falling back to the KOTH's displayed points.
     */
    private double activeProgressAccumulator(Koth koth, ParticipantSnapshot snapshot) {
        if (!isPointsMode(koth))
            return progressAccumulators.getOrDefault(koth.id(), (double) progressValue(koth));
        String key = ownerKey(koth, snapshot);
        return pointProgress(koth).getOrDefault(key, (double) koth.capturePoints());
    }

    /**
     * Negative values are clamped to 0. A blank key skips the per-owner maps but still updates the
     * displayed progress.
     */
    private void storeActiveProgress(Koth koth, ParticipantSnapshot snapshot, double value) {
        double safeValue = Math.max(0.0D, value);
        if (isPointsMode(koth)) {
            String key = ownerKey(koth, snapshot);
            if (!key.isBlank()) {
                pointProgress(koth).put(key, safeValue);
                pointProgressSnapshots(koth).put(key, snapshot);
            }
            setProgress(koth, safeValue);
            return;
        }
        progressAccumulators.put(koth.id(), safeValue);
        setProgress(koth, safeValue);
    }

    /**
     * Time mode keeps the shared accumulator. Points mode shows the new owner's own total, or 0
     * for a first-time owner.
     */
    private void loadOwnerProgress(Koth koth, ParticipantSnapshot snapshot) {
        if (!isPointsMode(koth)) {
            setProgress(koth, progressAccumulators.getOrDefault(koth.id(), (double) progressValue(koth)));
            return;
        }
        String key = ownerKey(koth, snapshot);
        setProgress(koth, pointProgress(koth).getOrDefault(key, 0.0D));
    }

    /**
     * Uses the current owner's key, so it must run before ownership changes.
     */
    private void resetActiveProgress(Koth koth) {
        if (isPointsMode(koth)) {
            String key = captureOwnerKey(koth);
            if (!key.isBlank()) {
                pointProgress(koth).remove(key);
                pointProgressSnapshots(koth).remove(key);
            }
            koth.capturePoints(0);
            return;
        }
        progressAccumulators.put(koth.id(), 0.0D);
        koth.progressSeconds(0);
    }

    /**
     * Example: stored 3.0 with decay 0.5 gives 2.5. An entry that reaches 0 is removed, so it
     * disappears from the ranking.
     */
    private void decayActiveProgress(Koth koth, double decay) {
        if (isPointsMode(koth)) {
            String key = captureOwnerKey(koth);
            double current = key.isBlank() ? koth.capturePoints()
                    : pointProgress(koth).getOrDefault(key, (double) koth.capturePoints());
            double next = Math.max(0.0D, current - decay);
            if (!key.isBlank()) {
                if (next <= 0.0D) { pointProgress(koth).remove(key); pointProgressSnapshots(koth).remove(key); }
                else pointProgress(koth).put(key, next);
            }
            setProgress(koth, next);
            return;
        }
        double current = Math.max(0.0D, progressAccumulators.getOrDefault(koth.id(), (double) progressValue(koth)) - decay);
        progressAccumulators.put(koth.id(), current);
        setProgress(koth, current);
    }

    /**
     * Entries scaled to 0 are removed, as in decayActiveProgress.
     */
    private void scaleActiveProgress(Koth koth, double multiplier) {
        if (isPointsMode(koth)) {
            String key = captureOwnerKey(koth);
            double current = key.isBlank() ? koth.capturePoints()
                    : pointProgress(koth).getOrDefault(key, (double) koth.capturePoints());
            double next = Math.max(0.0D, current * multiplier);
            if (!key.isBlank()) {
                if (next <= 0.0D) { pointProgress(koth).remove(key); pointProgressSnapshots(koth).remove(key); }
                else pointProgress(koth).put(key, next);
            }
            setProgress(koth, next);
            return;
        }
        double current = Math.max(0.0D, progressAccumulators.getOrDefault(koth.id(), (double) progressValue(koth)) * multiplier);
        progressAccumulators.put(koth.id(), current);
        setProgress(koth, current);
    }

    /**
     * Creates the per-KOTH map on demand, so callers never see null after stop has removed it.
     */
    private Map<String, Double> pointProgress(Koth koth) {
        return pointProgressAccumulators.computeIfAbsent(koth.id(), ignored -> new ConcurrentHashMap<>());
    }

    private Map<String, ParticipantSnapshot> pointProgressSnapshots(Koth koth) {
        return pointProgressSnapshots.computeIfAbsent(koth.id(), ignored -> new ConcurrentHashMap<>());
    }

    /**
     * In time mode only the owner has progress. In points mode the owner gets the larger of the
     * stored and displayed values, covering a displayed total not yet written to the map.
     */
    private int participantProgress(Koth koth, ParticipantSnapshot snapshot) {
        if (snapshot == null) return 0;
        if (!isPointsMode(koth)) return ownerMatches(koth, snapshot) ? koth.progressSeconds() : 0;
        Map<String, Double> progress = pointProgressAccumulators.get(koth.id());
        double value = progress == null ? 0.0D : progress.getOrDefault(ownerKey(koth, snapshot), 0.0D);
        if (ownerMatches(koth, snapshot)) value = Math.max(value, koth.capturePoints());
        return Math.max(0, (int) Math.floor(value));
    }

    /**
     * A blank owner key means nobody holds the zone. A blank team id falls back to the player id,
     * the same fallback ownerKey uses, so both methods build the same key for a non-survival
     * owner.
     */
    private String captureOwnerKey(Koth koth) {
        if (koth.capturingPlayerId() == null) return "";
        return switch (koth.captureSettings().ownerType()) {
            case PLAYER -> "player:" + koth.capturingPlayerId();
            case TEAM, CLAN, FACTION -> "team:" + ownerTeamId(koth.capturingTeamId(), koth.capturingPlayerId().toString());
        };
    }

    /**
     * Survival points mode always keys by player, so each player scores alone even under team
     * ownership.
     */
    private String ownerKey(Koth koth, ParticipantSnapshot snapshot) {
        if (snapshot == null) return "";
        if (koth.survivalMode() && isPointsMode(koth)) return "player:" + snapshot.playerId();
        return switch (koth.captureSettings().ownerType()) {
            case PLAYER -> "player:" + snapshot.playerId();
            case TEAM, CLAN, FACTION -> "team:" + ownerTeamId(snapshot.teamId(), snapshot.playerId().toString());
        };
    }

    private String ownerTeamId(String teamId, String fallback) {
        return teamId == null || teamId.isBlank() ? fallback : teamId;
    }

    /**
     * Pairs a participant with floored whole-number progress, either seconds or points depending
     * on the mode.
     */
    public record KothParticipantScore(ParticipantSnapshot participant, int progress) {
    }
}
