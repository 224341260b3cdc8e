// A stand-in of org.bukkit.event.world.ChunkEvent so that DorleDex runs here.
package org.bukkit.event.world;

import org.bukkit.Chunk;

/**
 * An event about one chunk; its world is the chunk's.
 */
public abstract class ChunkEvent extends WorldEvent {
    private final Chunk chunk;

    protected ChunkEvent(Chunk chunk) {
        super(chunk.getWorld());
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
