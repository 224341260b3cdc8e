// A stand-in of org.bukkit.event.entity.PlayerDeathEvent so that DorleDex runs here.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/**
 * A player died; the killer, if any, is read from the player.
 */
public class PlayerDeathEvent extends EntityDeathEvent {

    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }
}
