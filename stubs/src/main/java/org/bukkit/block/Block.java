/* Stand-in for Paper 1.21's org.bukkit.block.Block: type, height and liquid test. */
package org.bukkit.block;

import org.bukkit.Material;

/** One block of a world. */
public interface Block {

    Material getType();

    int getY();

    boolean isLiquid();
}
