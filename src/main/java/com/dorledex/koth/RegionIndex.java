/*
 * Maps each world and chunk to the ids of KOTHs whose regions cover that chunk, so a location
 * lookup only tests KOTHs nearby. A region for which `chunkKeys` returns an empty list under the
 * cap goes into a per-world "oversized" set instead, and that set is tested on every lookup in its
 * world. Ids resolve through the index's own KOTH map. The final match is an exact containment
 * test on the region.
 */
package com.dorledex.koth;

import com.dorledex.model.CuboidRegion;
import com.dorledex.model.Koth;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;

/** Lookup from a chunk to the KOTH regions that overlap it. */
public final class RegionIndex {
    private final int maxIndexedChunks;
    private final Map<UUID, Map<Long, Set<String>>> regionsByWorldAndChunk = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> oversizedRegionsByWorld = new ConcurrentHashMap<>();
    private final Map<String, Koth> koths = new ConcurrentHashMap<>();

    public RegionIndex(int maxIndexedChunks) {
        // Enforces a floor of 64 chunks; e.g. 10 becomes 64, while 1024 is kept.
        this.maxIndexedChunks = Math.max(64, maxIndexedChunks);
    }

    /** Clears the index and adds every given KOTH again. */
    public void rebuild(Collection<Koth> values) {
        // Clears all three maps first, so a KOTH missing from `values` disappears from every
        // lookup.
        regionsByWorldAndChunk.clear();
        oversizedRegionsByWorld.clear();
        koths.clear();
        for (Koth koth : values) add(koth);
    }

    public void add(Koth koth) {
        // A KOTH without a region or without a world id is not indexed at all.
        if (koth == null || koth.region() == null || koth.region().worldId() == null) return;
        koths.put(koth.id(), koth);
        CuboidRegion region = koth.region();
        List<Long> chunkKeys = region.chunkKeys(maxIndexedChunks);
        // An empty key list is treated as a region too large to index chunk by chunk.
        if (chunkKeys.isEmpty()) {
            oversizedRegionsByWorld
                    .computeIfAbsent(region.worldId(), ignored -> ConcurrentHashMap.newKeySet())
                    .add(koth.id());
            return;
        }
        Map<Long, Set<String>> byChunk = regionsByWorldAndChunk
                .computeIfAbsent(region.worldId(), ignored -> new ConcurrentHashMap<>());
        for (Long chunkKey : chunkKeys) {
            byChunk.computeIfAbsent(chunkKey, ignored -> ConcurrentHashMap.newKeySet()).add(koth.id());
        }
    }

    public void remove(String kothId) {
        if (kothId == null) return;
        // Lowercases to match the ids the manager stores. Chunk sets emptied by the removal stay
        // in the maps.
        String normalized = kothId.toLowerCase();
        koths.remove(normalized);
        for (Map<Long, Set<String>> byChunk : regionsByWorldAndChunk.values()) {
            for (Set<String> ids : byChunk.values()) ids.remove(normalized);
        }
        for (Set<String> ids : oversizedRegionsByWorld.values()) ids.remove(normalized);
    }

    public Set<Koth> candidates(Location location) {
        if (location == null || location.getWorld() == null) return Set.of();
        World world = location.getWorld();
        UUID worldId = world.getUID();
        Map<Long, Set<String>> byChunk = regionsByWorldAndChunk.get(worldId);
        Set<String> local = byChunk == null ? Set.of() : byChunk.getOrDefault(
                CuboidRegion.chunkKey(location.getBlockX() >> 4, location.getBlockZ() >> 4), Set.of());
        Set<String> oversized = oversizedRegionsByWorld.getOrDefault(worldId, Set.of());
        if (local.isEmpty() && oversized.isEmpty()) return Set.of();
        Set<Koth> result = new HashSet<>();
        addMatches(location, local, result);
        addMatches(location, oversized, result);
        return result;
    }

    /**
     * Skips ids whose KOTH is gone or has no region.
     */
    private void addMatches(Location location, Set<String> ids, Set<Koth> result) {
        for (String id : ids) {
            Koth koth = koths.get(id);
            CuboidRegion region = koth == null ? null : koth.region();
            if (region != null && region.contains(location)) result.add(koth);
        }
    }
}
