/* Stand-in for Paper 1.21's org.bukkit.Chunk: its coordinates. */
package org.bukkit;

/** A 16 by 16 column of a world. */
public interface Chunk {

    int getX();

    int getZ();
}
