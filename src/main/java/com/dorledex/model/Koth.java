/*
 * Models one configurable entry, covering its definition (region, center, capture rules, icon,
 * reward groups, schedules, difficulty and lock overrides, barriers, mob spawns) and the state of
 * its current run. fromSection builds it from a config section and write stores it back, replacing
 * nested sections so removed values do not linger. A run begins with start, may be paused, is
 * closed by one caller that wins claimFinish with the run's start instant, and ends with stop;
 * resetRuntime returns everything to inactive. Run state lives in volatile fields, and the
 * check-then-act steps on run state, barriers and spawns are synchronized.
 */
package com.dorledex.model;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.ConfigurationSection;

public final class Koth {
    private final String id;
    private String displayName;
    private boolean enabled;
    private CuboidRegion region;
    private WorldPosition center;
    private CaptureSettings captureSettings;
    private KothIcon icon;
    /**
     * Each replacement is an immutable copy, so readers see either the old map or the new one,
     * never a half-edited map.
     */
    private volatile Map<String, Object> difficultyOverrides = Map.of();
    private volatile Map<String, Object> lockOverrides = Map.of();
    private final List<String> rewardGroups;
    private final List<String> participationRewardGroups;
    private final List<ScheduleDefinition> schedules;
    /**
     * Copy-on-write lists let write and the copying getters iterate while another thread edits;
     * the synchronized methods keep size checks and edits together.
     */
    private final List<CuboidRegion> barriers = new CopyOnWriteArrayList<>();
    private final List<WorldPosition> mobSpawns = new CopyOnWriteArrayList<>();
    private volatile boolean survivalMode;
    /**
     * Live per-player run data, keyed by player id and cleared by start, stop and resetRuntime.
     */
    private final Map<UUID, ParticipantSnapshot> participants = new ConcurrentHashMap<>();
    private volatile KothStatus status = KothStatus.INACTIVE;
    private volatile UUID capturingPlayerId;
    private volatile String capturingPlayerName = "";
    private volatile String capturingTeamId = "";
    private volatile String capturingTeamName = "";
    private volatile int progressSeconds;
    private volatile int capturePoints;
    private volatile Instant startedAt;
    private volatile Instant endedAt;
    private volatile boolean paused;
    /**
     * Set by claimFinish so that only one caller ends a given run; start clears it again.
     */
    private volatile boolean finishing;

    public Koth(
            String id,
            String displayName,
            boolean enabled,
            CuboidRegion region,
            WorldPosition center,
            CaptureSettings captureSettings,
            KothIcon icon,
            List<String> rewardGroups,
            List<String> participationRewardGroups,
            List<ScheduleDefinition> schedules) {
        // The stored id is lowercased, but a blank display name falls back to the id as passed in,
        // so "Hill_1" keeps that casing for display and is stored as "hill_1".
        this.id = validateId(id);
        this.displayName = displayName == null || displayName.isBlank() ? id : displayName;
        this.enabled = enabled;
        this.region = region;
        this.center = center;
        this.captureSettings = captureSettings == null ? CaptureSettings.defaults() : captureSettings;
        this.icon = icon == null ? KothIcon.defaults() : icon;
        // Copied into mutable lists so rewardGroup can replace the first entry; null means a
        // single default group.
        this.rewardGroups = new ArrayList<>(rewardGroups == null ? List.of("winner") : rewardGroups);
        this.participationRewardGroups = new ArrayList<>(
                participationRewardGroups == null ? List.of("participation") : participationRewardGroups);
        this.schedules = new ArrayList<>(schedules == null ? List.of() : schedules);
    }

    public static Koth createEmpty(String id) {
        return new Koth(
                id,
                id,
                true,
                null,
                null,
                CaptureSettings.defaults(),
                KothIcon.defaults(),
                List.of("winner"),
                List.of("participation"),
                List.of());
    }

    /**
     * The section must be non-null; only the nested sections it reads may be absent.
     */
    public static Koth fromSection(String id, ConfigurationSection section, CaptureSettings globalCapture) {
        final String name = section.getString("name", id);
        final boolean enabled = section.getBoolean("enabled", true);
        final CuboidRegion region = CuboidRegion.fromSection(section.getConfigurationSection("region"));
        final WorldPosition center = WorldPosition.fromSection(section.getConfigurationSection("center"));
        final CaptureSettings capture = CaptureSettings.fromSection(
                section.getConfigurationSection("capture"),
                globalCapture);
        final KothIcon icon = KothIcon.fromSection(section.getConfigurationSection("icon"));
        // A missing or empty list becomes the default group, so a config cannot store an empty
        // reward list.
        List<String> rewards = section.getStringList("rewards");
        if (rewards.isEmpty()) {
            rewards = List.of("winner");
        }
        List<String> participationRewards = section.getStringList("participation-rewards");
        if (participationRewards.isEmpty()) {
            participationRewards = List.of("participation");
        }

        final List<ScheduleDefinition> schedules = new ArrayList<>();
        final ConfigurationSection scheduleRoot = section.getConfigurationSection("schedule");
        // Schedules are read only when schedule.enabled is true; otherwise the entry gets none,
        // and write then stores enabled as false.
        if (scheduleRoot != null && scheduleRoot.getBoolean("enabled", false)) {
            // Each seconds-before is parsed from its text form; a missing value becomes "0" and
            // non-integers become 0, and the filter drops both, so [300, "x", 60] yields [300,
            // 60]. The same list is shared by every schedule.
            final List<Integer> announcements = scheduleRoot.getMapList("announcements").stream()
                    .map(value -> Objects.toString(value.get("seconds-before"), "0"))
                    .map(value -> {
                        try {
                            return Integer.parseInt(value);
                        } catch (NumberFormatException ignored) {
                            return 0;
                        }
                    })
                    .filter(value -> value > 0)
                    .toList();
            for (Map<?, ?> map : scheduleRoot.getMapList("times")) {
                // Each times entry is a plain map, so it is copied into a temporary child section
                // in order to reuse ScheduleDefinition.fromSection, and the child is removed right
                // after so it never reaches the saved file.
                final ConfigurationSection synthetic = section.createSection("__schedule_tmp__");
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    synthetic.set(String.valueOf(entry.getKey()), entry.getValue());
                }
                schedules.add(ScheduleDefinition.fromSection(synthetic, announcements));
                section.set("__schedule_tmp__", null);
            }
        }
        final Koth koth = new Koth(
                id,
                name,
                enabled,
                region,
                center,
                capture,
                icon,
                rewards,
                participationRewards,
                schedules);
        koth.difficultyOverrides(DifficultySettings.readOverrides(section.getConfigurationSection("difficulty")));
        koth.lockOverrides(LockSettings.readOverrides(section.getConfigurationSection("lock")));

        // Assigned directly because the object is still private to this method.
        koth.survivalMode = section.getBoolean("survival-mode", false);
        final ConfigurationSection barrierRoot = section.getConfigurationSection("barriers");
        if (barrierRoot != null) {
            // Entries load in key order; addBarrier normalizes each one and stops accepting after
            // 15, so extra entries are dropped.
            for (String key : barrierRoot.getKeys(false)) {
                final CuboidRegion barrier = CuboidRegion.fromSection(barrierRoot.getConfigurationSection(key));
                if (barrier != null) {
                    koth.addBarrier(barrier);
                }
            }
        }
        final ConfigurationSection spawnRoot = section.getConfigurationSection("mob-spawns");
        if (spawnRoot != null) {
            for (String key : spawnRoot.getKeys(false)) {
                final ConfigurationSection spawn = spawnRoot.getConfigurationSection(key);
                // Entries without an x coordinate are skipped; passing the current size appends
                // each spawn, and setMobSpawn refuses a third, so only the first two are kept.
                if (spawn != null && spawn.contains("x")) {
                    koth.setMobSpawn(koth.mobSpawns.size(), WorldPosition.fromSection(spawn));
                }
            }
        }
        return koth;
    }

    /**
     * Clears selection, then rewrites each field, removing optional ones when unset so that stale
     * values from the existing section are not read back later.
     */
    public void write(ConfigurationSection section) {
        section.set("selection", null);
        section.set("name", displayName);
        section.set("enabled", enabled);
        // A region or center set to null is removed, so it does not come back from the existing
        // section.
        if (region != null) {
            region.write(section.createSection("region"));
        } else {
            section.set("region", null);
        }
        if (center != null) {
            center.write(section.createSection("center"));
        } else {
            section.set("center", null);
        }
        captureSettings.write(section.createSection("capture"));
        icon.write(section.createSection("icon"));
        // The difficulty section is removed and rebuilt so overrides deleted in memory also
        // disappear; dotted keys such as mobs.interval become nested paths again through set.
        section.set("difficulty", null);
        if (!difficultyOverrides.isEmpty()) {
            final ConfigurationSection difficulty = section.createSection("difficulty");
            difficultyOverrides.forEach(difficulty::set);
        }
        section.set("lock", null);
        if (!lockOverrides.isEmpty()) {
            final ConfigurationSection lock = section.createSection("lock");
            lockOverrides.forEach(lock::set);
        }
        section.set("rewards", rewardGroups);
        section.set("participation-rewards", participationRewardGroups);
        // Written only when true, since null removes the key and fromSection defaults to false.
        section.set("survival-mode", survivalMode ? true : null);
        section.set("barriers", null);
        // Old entries are cleared first, then written as barriers.1, barriers.2 and so on, so a
        // shorter list leaves no stale numbered entries.
        for (int i = 0; i < barriers.size(); i++) {
            barriers.get(i).write(section.createSection("barriers." + (i + 1)));
        }
        section.set("mob-spawns", null);
        for (int i = 0; i < mobSpawns.size(); i++) {
            mobSpawns.get(i).write(section.createSection("mob-spawns." + (i + 1)));
        }
        writeSchedule(section.createSection("schedule"));
    }

    public List<CuboidRegion> barriers() {
        return List.copyOf(barriers);
    }

    /**
     * Only the first group is replaced; any further groups stay as they are.
     */
    public void rewardGroup(String group) {
        if (rewardGroups.isEmpty()) {
            rewardGroups.add(group);
        } else {
            rewardGroups.set(0, group);
        }
    }

    public void participationRewardGroup(String group) {
        if (participationRewardGroups.isEmpty()) {
            participationRewardGroups.add(group);
        } else {
            participationRewardGroups.set(0, group);
        }
    }

    public boolean survivalMode() {
        return survivalMode;
    }

    public void survivalMode(boolean value) {
        this.survivalMode = value;
    }

    /**
     * Synchronized so the 15-entry cap check and the add happen together; the normalized form of
     * the region is stored.
     */
    public synchronized boolean addBarrier(CuboidRegion region) {
        if (region == null || barriers.size() >= 15) {
            return false;
        }
        barriers.add(region.normalized());
        return true;
    }

    /**
     * An index out of range returns null instead of throwing.
     */
    public synchronized CuboidRegion removeBarrier(int index) {
        return index >= 0 && index < barriers.size() ? barriers.remove(index) : null;
    }

    public synchronized void clearBarriers() {
        barriers.clear();
    }

    public List<WorldPosition> mobSpawns() {
        return List.copyOf(mobSpawns);
    }

    /**
     * Index must be 0 or 1 and no larger than the current count: with no spawns set, index 1 is
     * refused, an index equal to the count appends, and a lower one replaces.
     */
    public synchronized boolean setMobSpawn(int index, WorldPosition position) {
        if (position == null || index < 0 || index >= 2 || index > mobSpawns.size()) {
            return false;
        }
        if (index == mobSpawns.size()) {
            mobSpawns.add(position);
        } else {
            mobSpawns.set(index, position);
        }
        return true;
    }

    public synchronized WorldPosition removeMobSpawn(int index) {
        return index >= 0 && index < mobSpawns.size() ? mobSpawns.remove(index) : null;
    }

    public synchronized void clearMobSpawns() {
        mobSpawns.clear();
    }

    /**
     * Announcements come from the first schedule that has any, otherwise 300, 60, 30 and 10
     * seconds; fromSection gives every schedule the same list, so this reproduces it.
     */
    private void writeSchedule(ConfigurationSection section) {
        section.set("enabled", !schedules.isEmpty());
        final List<Integer> announcements = schedules.stream()
                .filter(schedule -> !schedule.announcements().isEmpty())
                .findFirst()
                .map(ScheduleDefinition::announcements)
                .orElse(List.of(300, 60, 30, 10));
        section.set("announcements", announcements.stream()
                .map(seconds -> {
                    final Map<String, Object> value = new LinkedHashMap<>();
                    value.put("seconds-before", seconds);
                    return value;
                })
                .toList());
        final List<Map<String, Object>> times = new ArrayList<>();
        // With no schedules an every-day 20:00 example is written, but enabled is false, so
        // fromSection will not load it.
        if (schedules.isEmpty()) {
            final Map<String, Object> example = new LinkedHashMap<>();
            example.put("days", List.of(
                    "MONDAY",
                    "TUESDAY",
                    "WEDNESDAY",
                    "THURSDAY",
                    "FRIDAY",
                    "SATURDAY",
                    "SUNDAY"));
            example.put("time", "20:00");
            times.add(example);
        } else {
            // Only fields that are set are written: days if any, a time if present, and a positive
            // interval.
            for (ScheduleDefinition schedule : schedules) {
                final Map<String, Object> value = new LinkedHashMap<>();
                if (!schedule.days().isEmpty()) {
                    value.put("days", schedule.days().stream().map(Enum::name).toList());
                }
                if (schedule.time() != null) {
                    value.put("time", schedule.time().toString());
                }
                if (schedule.intervalMinutes() > 0) {
                    value.put("interval-minutes", schedule.intervalMinutes());
                }
                times.add(value);
            }
        }
        section.set("times", times);
    }

    /**
     * The new startedAt is the run's token: claimFinish accepts only this exact instant, and
     * counters, owner and participants start empty.
     */
    public synchronized void start() {
        finishing = false;
        status = KothStatus.ACTIVE;
        startedAt = Instant.now();
        endedAt = null;
        paused = false;
        progressSeconds = 0;
        capturePoints = 0;
        clearCaptureOwner();
        participants.clear();
    }

    /**
     * Succeeds once per run; the instant must match the current start, the run must not have
     * ended, and no other caller may have claimed it. A timer holding the previous run's start
     * gets false after a restart.
     */
    public synchronized boolean claimFinish(Instant run) {
        if (run == null || !run.equals(startedAt) || endedAt != null || finishing) {
            return false;
        }
        finishing = true;
        return true;
    }

    public boolean finishing() {
        return finishing;
    }

    /**
     * A null status becomes FINISHED; setting endedAt blocks any later claimFinish for this run
     * and freezes elapsed, while startedAt is kept.
     */
    public void stop(KothStatus finalStatus) {
        status = finalStatus == null ? KothStatus.FINISHED : finalStatus;
        endedAt = Instant.now();
        paused = false;
        progressSeconds = 0;
        capturePoints = 0;
        participants.clear();
        clearCaptureOwner();
    }

    /**
     * Clearing startedAt makes elapsed return zero and makes claimFinish fail until the next
     * start.
     */
    public void resetRuntime() {
        status = KothStatus.INACTIVE;
        startedAt = null;
        endedAt = null;
        paused = false;
        progressSeconds = 0;
        capturePoints = 0;
        participants.clear();
        clearCaptureOwner();
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public void displayName(String displayName) {
        this.displayName = displayName == null || displayName.isBlank() ? id : displayName;
    }

    public boolean enabled() {
        return enabled;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CuboidRegion region() {
        return region;
    }

    public void region(CuboidRegion region) {
        this.region = region;
    }

    public WorldPosition center() {
        // An explicit center wins; without one the region's center is used, and null when neither
        // is set.
        return center == null && region != null ? region.center() : center;
    }

    public void center(WorldPosition center) {
        this.center = center;
    }

    public CaptureSettings captureSettings() {
        return captureSettings;
    }

    public void captureSettings(CaptureSettings captureSettings) {
        this.captureSettings = captureSettings == null ? CaptureSettings.defaults() : captureSettings;
    }

    public KothIcon icon() {
        return icon;
    }

    public Map<String, Object> difficultyOverrides() {
        return difficultyOverrides;
    }

    public void difficultyOverrides(Map<String, Object> values) {
        // Map.copyOf rejects null keys or values, which readOverrides already drops.
        this.difficultyOverrides = Map.copyOf(values);
    }

    public Map<String, Object> lockOverrides() {
        return lockOverrides;
    }

    public void lockOverrides(Map<String, Object> values) {
        this.lockOverrides = Map.copyOf(values);
    }

    public void icon(KothIcon icon) {
        this.icon = icon == null ? KothIcon.defaults() : icon;
    }

    /**
     * Read-only views that still reflect later rewardGroup changes.
     */
    public List<String> rewardGroups() {
        return Collections.unmodifiableList(rewardGroups);
    }

    public List<String> participationRewardGroups() {
        return Collections.unmodifiableList(participationRewardGroups);
    }

    public List<ScheduleDefinition> schedules() {
        return Collections.unmodifiableList(schedules);
    }

    /**
     * The live concurrent map is returned, so callers add and remove participants directly.
     */
    public Map<UUID, ParticipantSnapshot> participants() {
        return participants;
    }

    public KothStatus status() {
        return status;
    }

    public void status(KothStatus status) {
        this.status = status;
    }

    public UUID capturingPlayerId() {
        return capturingPlayerId;
    }

    public String capturingPlayerName() {
        return capturingPlayerName == null ? "" : capturingPlayerName;
    }

    public String capturingTeamId() {
        return capturingTeamId == null ? "" : capturingTeamId;
    }

    public String capturingTeamName() {
        return capturingTeamName == null ? "" : capturingTeamName;
    }

    /**
     * Snapshot must be non-null; its team fields are stored as given and turned into empty text by
     * the getters if null.
     */
    public void captureOwner(ParticipantSnapshot snapshot) {
        capturingPlayerId = snapshot.playerId();
        capturingPlayerName = snapshot.playerName();
        capturingTeamId = snapshot.teamId();
        capturingTeamName = snapshot.teamName();
    }

    public void clearCaptureOwner() {
        capturingPlayerId = null;
        capturingPlayerName = "";
        capturingTeamId = "";
        capturingTeamName = "";
    }

    public int progressSeconds() {
        return progressSeconds;
    }

    public void progressSeconds(int progressSeconds) {
        // Clamped to the current required seconds: with 300 required, 350 is stored as 300 and -5
        // as 0.
        this.progressSeconds = Math.max(0, Math.min(captureSettings.requiredSeconds(), progressSeconds));
    }

    public int capturePoints() {
        return capturePoints;
    }

    public void capturePoints(int capturePoints) {
        this.capturePoints = Math.max(0, Math.min(captureSettings.requiredPoints(), capturePoints));
    }

    /**
     * POINTS mode reports points; every other mode reports seconds.
     */
    public int progressValue() {
        return captureSettings.mode() == CaptureMode.POINTS ? capturePoints : progressSeconds;
    }

    public int requiredProgress() {
        return captureSettings.mode() == CaptureMode.POINTS
                ? captureSettings.requiredPoints()
                : captureSettings.requiredSeconds();
    }

    public String progressUnit() {
        return captureSettings.mode() == CaptureMode.POINTS ? "points" : "seconds";
    }

    /**
     * For example, 75 points of 100 required gives 75.0, and the result is capped at 100; the
     * guard covers settings built directly with a zero requirement.
     */
    public double progressPercentage() {
        final int required = requiredProgress();
        if (required <= 0) {
            return 0D;
        }
        return Math.min(100D, progressValue() * 100D / required);
    }

    public Instant startedAt() {
        return startedAt;
    }

    public Instant endedAt() {
        return endedAt;
    }

    public boolean paused() {
        return paused;
    }

    /**
     * Pausing sets PAUSED whatever the current status; unpausing returns to ACTIVE only when the
     * status is PAUSED, leaving e.g. FINISHED untouched.
     */
    public void paused(boolean paused) {
        this.paused = paused;
        if (paused && status != KothStatus.PAUSED) {
            status = KothStatus.PAUSED;
        } else if (!paused && status == KothStatus.PAUSED) {
            status = KothStatus.ACTIVE;
        }
    }

    /**
     * A running run is measured up to now, an ended one up to endedAt.
     */
    public Duration elapsed() {
        if (startedAt == null) {
            return Duration.ZERO;
        }
        return Duration.between(startedAt, endedAt == null ? Instant.now() : endedAt);
    }

    /**
     * Accepts 1 to 64 letters, digits, underscores or hyphens and lowercases with ROOT, so
     * "Hill-A" becomes "hill-a"; anything else throws.
     */
    private static String validateId(String id) {
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Invalid KOTH id: " + id);
        }
        return id.toLowerCase(Locale.ROOT);
    }
}
