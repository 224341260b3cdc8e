// A stand-in of org.bukkit.inventory.meta.SkullMeta so that DorleDex runs here.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

/**
 * The meta of a head, which can carry a player profile with a skin texture.
 */
public interface SkullMeta extends ItemMeta {

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);
}
