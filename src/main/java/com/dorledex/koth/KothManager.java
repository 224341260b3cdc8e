/*
 * Keeps the in-memory registry of KOTH definitions, keyed by lowercase id, loaded from the "koths"
 * section of koths.yml and from one .yml file per KOTH in a "koths" folder. Edits are written back
 * to whichever source the KOTH came from. Region selection flows from `setRegionPosition`, which
 * keeps corner pairs per editor, through `applyRegion` to `save`. A `RegionIndex` is rebuilt or
 * patched after each change for location lookups. The service setters are optional; while they are
 * unset, `delete` and region edits skip their running and lock checks. Mutating methods are
 * synchronized, and the maps are concurrent for readers.
 */
package com.dorledex.koth;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.model.CaptureSettings;
import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;
import com.dorledex.model.KothStatus;
import com.dorledex.model.PositionUpdate;
import com.dorledex.model.WorldPosition;
import com.dorledex.service.KothLockService;
import com.dorledex.service.KothService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class KothManager {
    private final ConfigManager configManager;
    private final Map<String, Koth> koths = new ConcurrentHashMap<>();
    /**
     * Holds entries only for KOTHs loaded from the folder; a missing entry means the KOTH lives in
     * koths.yml.
     */
    private final Map<String, File> sourceFiles = new ConcurrentHashMap<>();
    /**
     * Corners are kept per (KOTH, editor) pair, so two players selecting the same KOTH do not
     * overwrite each other.
     */
    private final Map<SelectionKey, PendingPosition> pendingPositions = new ConcurrentHashMap<>();
    private final RegionIndex regionIndex;
    private CaptureSettings globalCaptureSettings = CaptureSettings.defaults();
    private KothService kothService;
    private KothLockService lockService;

    public void kothService(KothService kothService) {
        this.kothService = kothService;
    }

    public void lockService(KothLockService lockService) {
        this.lockService = lockService;
    }

    public KothManager(ConfigManager configManager) {
        this.configManager = configManager;
        // The cap defaults to 1024; `RegionIndex` raises anything below 64 to 64.
        int maxIndexedChunks = configManager.config()
                .getInt("performance.region-index.max-indexed-chunks", 1024);
        this.regionIndex = new RegionIndex(maxIndexedChunks);
    }

    /**
     * Clears all state, including half-finished selections, then loads koths.yml first and the
     * folder second. A folder file whose id matches a koths.yml entry replaces it, and only the
     * folder version gets a source file. For example, "Hill" in koths.yml plus koths/hill.yml
     * leaves the file's version under "hill".
     */
    public synchronized void reload() {
        pendingPositions.clear();
        koths.clear();
        sourceFiles.clear();
        globalCaptureSettings = CaptureSettings.fromSection(
                configManager.config().getConfigurationSection("capture"),
                CaptureSettings.defaults()
        );
        ConfigurationSection root = configManager.koths().getConfigurationSection("koths");
        boolean changed = false;
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection section = root.getConfigurationSection(id);
                if (section == null) {
                    continue;
                }
                // Missing schedule defaults are added in memory, and koths.yml is saved once after
                // the loop if any entry changed.
                changed |= ensureScheduleSection(section);
                koths.put(id.toLowerCase(Locale.ROOT), Koth.fromSection(id, section, globalCaptureSettings));
            }
        }
        if (changed) {
            configManager.saveKoths();
        }

        File kothsFolder = new File(configManager.file("koths.yml").getParentFile(), "koths");
        if (kothsFolder.exists() && kothsFolder.isDirectory()) {
            File[] files = kothsFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
            if (files != null) {
                for (File file : files) {
                    // Strips the four characters of ".yml"; the filter ignores case, so "Hill.YML"
                    // gives the id "hill".
                    String id = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
                    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                    // A file may wrap its data in a top-level "koth" section or put the keys at
                    // its root.
                    ConfigurationSection section = yaml.isConfigurationSection("koth") ? yaml.getConfigurationSection("koth") : yaml;
                    if (section != null) {
                        boolean fileChanged = ensureScheduleSection(section);
                        if (fileChanged) {
                            // A failed write-back is ignored; the KOTH still loads with the
                            // defaults in memory.
                            try { yaml.save(file); } catch (IOException ignored) {}
                        }
                        koths.put(id, Koth.fromSection(id, section, globalCaptureSettings));
                        sourceFiles.put(id, file);
                    }
                }
            }
        }
        regionIndex.rebuild(koths.values());
    }

    /**
     * Adds only the keys that are missing and leaves existing values alone. The defaults are:
     * disabled, announcements 300, 60, 30 and 10 seconds before, and one time at 20:00 on every
     * weekday. Returns true if anything was written.
     */
    private boolean ensureScheduleSection(ConfigurationSection kothSection) {
        ConfigurationSection schedule = kothSection.getConfigurationSection("schedule");
        boolean changed = false;
        if (schedule == null) {
            schedule = kothSection.createSection("schedule");
            changed = true;
        }
        if (!schedule.contains("enabled")) {
            schedule.set("enabled", false);
            changed = true;
        }
        if (!schedule.contains("announcements")) {
            schedule.set("announcements", List.of(
                    scheduleMap("seconds-before", 300),
                    scheduleMap("seconds-before", 60),
                    scheduleMap("seconds-before", 30),
                    scheduleMap("seconds-before", 10)
            ));
            changed = true;
        }
        if (!schedule.contains("times")) {
            Map<String, Object> example = new LinkedHashMap<>();
            example.put("days", List.of("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"));
            example.put("time", "20:00");
            schedule.set("times", List.of(example));
            changed = true;
        }
        return changed;
    }

    private Map<String, Object> scheduleMap(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Lookup ignores case; a null or unknown id gives an empty result.
     */
    public Optional<Koth> find(String id) {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(koths.get(id.toLowerCase(Locale.ROOT)));
    }

    /**
     * Returns a new list sorted by id on each call.
     */
    public Collection<Koth> all() {
        return koths.values().stream()
                .sorted(Comparator.comparing(Koth::id))
                .toList();
    }

    public List<String> ids() {
        return all().stream().map(Koth::id).toList();
    }

    public Koth create(String id) {
        return create(id, null);
    }

    /** Creates and saves a KOTH with an optional selected region. */
    public synchronized Koth create(String id, CuboidRegion region) {
        // Duplicates are rejected ignoring case. The KOTH is saved before it is registered, so a
        // failed save leaves nothing behind. Because it has no source file yet, it is written to
        // koths.yml. The index rebuild inside `save` runs before the put, which is why `add`
        // follows.
        String normalized = id.toLowerCase(Locale.ROOT);
        if (koths.containsKey(normalized)) {
            throw new IllegalArgumentException("KOTH already exists: " + id);
        }
        Koth koth = Koth.createEmpty(normalized);
        if (region != null) {
            koth.region(region.normalized());
            koth.center(koth.region().center());
        }
        save(koth);
        koths.put(normalized, koth);
        regionIndex.add(koth);
        return koth;
    }

    public synchronized boolean delete(String id) {
        if (id == null) {
            return false;
        }
        String normalized = id.toLowerCase(Locale.ROOT);
        Koth target = koths.get(normalized);
        if (target == null) {
            return false;
        }
        // A running KOTH must be stopped and any lock released before deletion.
        if (kothService != null && kothService.isRuntime(target)
                && !kothService.stop(target.id(), KothStatus.STOPPED)
                && kothService.isRuntime(target)) {
            // Throws only when stop reports failure and the KOTH is still running afterwards.
            throw new IllegalStateException("KOTH is still stopping: " + id);
        }
        if (lockService != null && lockService.isLocked(target) && !lockService.unlock(target)) {
            throw new IllegalStateException("Could not release the lock for KOTH " + id);
        }

        // Removes every koths.yml key that matches the id ignoring case, keeping copies, saves,
        // and then deletes the folder file. If either step fails, the copies are restored and
        // saved again, and a rollback failure is attached as suppressed. In-memory state is
        // dropped only after both steps succeed.
        File source = sourceFiles.get(normalized);
        ConfigurationSection root = configManager.koths().getConfigurationSection("koths");
        Map<String, Object> removed = new LinkedHashMap<>();
        if (root != null) {
            for (String key : matchingKeys(root, normalized)) {
                removed.put(key, root.get(key));
                root.set(key, null);
            }
        }
        try {
            if (!removed.isEmpty()) {
                configManager.saveKoths();
            }
            if (source != null) {
                Files.deleteIfExists(source.toPath());
            }
        } catch (IOException | RuntimeException failure) {
            if (!removed.isEmpty()) {
                removed.forEach(root::set);
                try {
                    configManager.saveKoths();
                } catch (RuntimeException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            configManager.logger().log(Level.SEVERE, "Could not delete KOTH " + id, failure);
            throw new IllegalStateException("Could not delete KOTH " + id, failure);
        }

        koths.remove(normalized);
        sourceFiles.remove(normalized);
        pendingPositions.keySet().removeIf(key -> key.kothId().equals(normalized));
        regionIndex.remove(normalized);
        return true;
    }

    /**
     * More than one key can match, for example "Hill" and "hill".
     */
    private List<String> matchingKeys(ConfigurationSection root, String id) {
        return root.getKeys(false).stream().filter(key -> key.equalsIgnoreCase(id)).toList();
    }

    /**
     * A folder-sourced KOTH is written into a freshly loaded copy of its file. Otherwise it is
     * written into koths.yml under the first key matching ignoring case, which keeps that key's
     * spelling, or under the id. `createSection` replaces the old section there, and if saving
     * fails the previous value is put back. Both paths rebuild the index from the registered
     * KOTHs.
     */
    public synchronized void save(Koth koth) {
        File source = sourceFiles.get(koth.id());
        if (source != null) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(source);
            ConfigurationSection section = yaml.isConfigurationSection("koth") ? yaml.getConfigurationSection("koth") : yaml;
            koth.write(section);
            try {
                ConfigManager.saveYaml(yaml, source);
            } catch (IOException exception) {
                throw new IllegalStateException("Could not save KOTH " + koth.id(), exception);
            }
            regionIndex.rebuild(koths.values());
            return;
        }
        ConfigurationSection root = configManager.koths().getConfigurationSection("koths");
        if (root == null) {
            root = configManager.koths().createSection("koths");
        }
        String key = matchingKeys(root, koth.id()).stream().findFirst().orElse(koth.id());
        Object previous = root.get(key);
        ConfigurationSection section = root.createSection(key);
        koth.write(section);
        try {
            configManager.saveKoths();
        } catch (RuntimeException exception) {
            root.set(key, previous);
            throw exception;
        }
        regionIndex.rebuild(koths.values());
    }

    /**
     * Applies a cuboid and saves the KOTH. If saving fails, the previous
     * region and center are restored.
     */
    public synchronized void applyRegion(Koth koth, CuboidRegion region) {
        // Keeps the current center when it lies inside the new region, otherwise moves it to the
        // region's center; e.g. a center outside the new cuboid is reset to that cuboid's
        // midpoint. If saving fails, both region and center are restored before rethrowing. On
        // success, corners pending for this KOTH are cleared for every editor.
        if (koth == null || region == null) {
            return;
        }
        requireEditableRegion(koth);
        CuboidRegion previousRegion = koth.region();
        WorldPosition currentCenter = koth.center();
        CuboidRegion normalized = region.normalized();
        koth.region(normalized);
        if (currentCenter == null || !normalized.contains(currentCenter.toLocation())) {
            koth.center(normalized.center());
        }
        try {
            save(koth);
        } catch (RuntimeException failure) {
            koth.region(previousRegion);
            koth.center(currentCenter);
            throw failure;
        }
        pendingPositions.keySet().removeIf(key -> key.kothId().equals(koth.id()));
        if (sourceFiles.containsKey(koth.id())) {
            cleanupLegacySelection(koth.id());
        }
    }

    /** Removes a leftover "selection" entry for this KOTH from koths.yml. */
    private void cleanupLegacySelection(String id) {
        // Tries each key matching the id ignoring case. An entry left empty after the removal is
        // deleted. A failed save restores the entry and only logs a warning, so the region change
        // that triggered this still stands.
        ConfigurationSection root = configManager.koths().getConfigurationSection("koths");
        if (root == null) {
            return;
        }
        for (String key : matchingKeys(root, id)) {
            ConfigurationSection entry = root.getConfigurationSection(key);
            if (entry == null || !entry.contains("selection")) {
                continue;
            }
            Object selection = entry.get("selection");
            entry.set("selection", null);
            if (entry.getKeys(false).isEmpty()) {
                root.set(key, null);
            }
            try {
                configManager.saveKoths();
            } catch (RuntimeException failure) {
                entry.set("selection", selection);
                // Re-adds the entry in case the step above removed it.
                root.set(key, entry);
                configManager.logger().log(Level.WARNING, "Could not remove legacy selection for " + id, failure);
            }
        }
    }

    /**
     * The object must be the instance currently registered, so one held from before a reload or
     * delete is rejected. The KOTH must also be neither running nor locked.
     */
    private void requireEditableRegion(Koth koth) {
        if (koths.get(koth.id()) != koth
                || (kothService != null && kothService.isRuntime(koth))
                || (lockService != null && lockService.isLocked(koth))) {
            throw new IllegalStateException("Stop and unlock the KOTH before editing its region.");
        }
    }

    public synchronized void clearPendingPositions(UUID editor) {
        pendingPositions.keySet().removeIf(key -> key.editor().equals(editor));
    }

    /** Validates the position before storing it; invalid input leaves pending positions unchanged. */
    public synchronized PositionUpdate setRegionPosition(String id, UUID editor,
                                                         Location position, boolean first) {
        // All checks run before any pending corner changes. `checkFinite` rejects NaN or infinite
        // coordinates. A position is rejected when |x| or |z| is at least 30,000,000 or y is
        // outside [min height, max height), e.g. y 320 with a max height of 320.
        Koth koth = find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        requireEditableRegion(koth);
        position.checkFinite();
        World world = position.getWorld();
        if (world == null || Math.abs(position.getX()) >= 30_000_000
                || Math.abs(position.getZ()) >= 30_000_000
                || position.getY() < world.getMinHeight()
                || position.getY() >= world.getMaxHeight()) {
            throw new IllegalArgumentException("Position is outside the world bounds.");
        }
        SelectionKey key = new SelectionKey(koth.id(), editor);
        // A missing entry is treated as an empty pair.
        PendingPosition pending = pendingPositions.getOrDefault(
                key, new PendingPosition(null, null));
        // Stored corners are clones, so later changes to the caller's Location do not move them.
        Location pos1 = first ? position.clone() : pending.pos1();
        Location pos2 = first ? pending.pos2() : position.clone();
        // Until both corners exist, the pair is stored and an incomplete update is returned. Once
        // both exist, the region is applied, and `applyRegion` clears the pair.
        if (pos1 == null || pos2 == null) {
            pendingPositions.put(key, new PendingPosition(pos1, pos2));
            return new PositionUpdate(koth, first, position, null, false);
        }
        CuboidRegion region = CuboidRegion.from(pos1, pos2);
        applyRegion(koth, region);
        return new PositionUpdate(koth, first, position, region, true);
    }

    public void setCenter(String id, Location location) {
        // Unknown ids throw; the new center is saved immediately.
        Koth koth = find(id).orElseThrow(() -> new IllegalArgumentException("Unknown KOTH: " + id));
        koth.center(WorldPosition.from(location));
        save(koth);
    }

    /**
     * Returns only KOTHs whose region actually contains the location.
     */
    public Set<Koth> regionsAt(Location location) {
        return regionIndex.candidates(location);
    }

    private record SelectionKey(String kothId, UUID editor) {}
    private record PendingPosition(Location pos1, Location pos2) {}
}
