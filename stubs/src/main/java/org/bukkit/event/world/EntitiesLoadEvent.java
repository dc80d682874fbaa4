/* Stand-in for Paper 1.21's org.bukkit.event.world.EntitiesLoadEvent. */
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

/** A chunk's entities were loaded. */
public class EntitiesLoadEvent extends ChunkEvent {

    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        super(chunk);
        this.entities = List.copyOf(entities);
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
