/* Stand-in for Paper 1.21's org.bukkit.WorldBorder: centre and size. */
package org.bukkit;

/** A world's border. */
public interface WorldBorder {

    Location getCenter();

    double getSize();
}
