// A stand-in of org.bukkit.event.world.WorldLoadEvent so that DorleDex runs here.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.HandlerList;

/**
 * A world has been loaded and can be used.
 */
public class WorldLoadEvent extends WorldEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public WorldLoadEvent(World world) {
        super(world);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
