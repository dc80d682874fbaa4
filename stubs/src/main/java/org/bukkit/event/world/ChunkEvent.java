/* Stand-in for Paper 1.21's org.bukkit.event.world.ChunkEvent (its WorldEvent parent left out). */
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/** An event about a chunk. */
public abstract class ChunkEvent extends Event {

    protected Chunk chunk;

    protected ChunkEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
