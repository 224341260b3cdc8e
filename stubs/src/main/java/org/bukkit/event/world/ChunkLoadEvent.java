// A stand-in of org.bukkit.event.world.ChunkLoadEvent so that DorleDex runs here.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

/**
 * A chunk has been loaded; a new chunk was generated just now.
 */
public class ChunkLoadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final boolean newChunk;

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        super(chunk);
        this.newChunk = newChunk;
    }

    public boolean isNewChunk() {
        return newChunk;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
