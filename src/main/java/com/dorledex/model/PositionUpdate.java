package com.dorledex.model;

import org.bukkit.Location;

/**
 * Result of a KOTH position selection.
 *
 * @param koth selected KOTH definition
 * @param first true when the position was stored as location one
 * @param position selected position
 * @param region resulting region
 * @param complete whether the selection is complete
 */
public record PositionUpdate(Koth koth, boolean first, Location position, CuboidRegion region, boolean complete) {}
