// A stand-in of org.bukkit.event.player.PlayerEvent so that DorleDex runs here.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * An event about one player.
 */
public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player who) {
        this.player = who;
    }

    protected PlayerEvent(Player who, boolean async) {
        super(async);
        this.player = who;
    }

    public final Player getPlayer() {
        return player;
    }
}
