// A stand-in of org.bukkit.OfflinePlayer so that DorleDex runs here.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A player known by id, online or not; economy and placeholder hooks take this type.
 */
public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();

    /**
     * The online player, or null when this one is offline.
     */
    Player getPlayer();
}
