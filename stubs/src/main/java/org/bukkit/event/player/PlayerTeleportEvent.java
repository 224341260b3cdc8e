// A stand-in of org.bukkit.event.player.PlayerTeleportEvent so that DorleDex runs here.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * A player is teleported. It has its own handler list, so handlers of plain moves do not see it.
 */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /** What sent the player. */
    public enum TeleportCause {
        ENDER_PEARL,
        COMMAND,
        PLUGIN,
        CHORUS_FRUIT,
        CONSUMABLE_EFFECT
    }
}
