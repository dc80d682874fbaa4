/*
 * Stand-in for Paper 1.21's org.bukkit.HeightMap: the kinds of height map a world can be asked
 * for its highest block by.
 */
package org.bukkit;

/**
 * Which blocks count when a world looks for the highest block of a column.
 */
public enum HeightMap {
    MOTION_BLOCKING,
    MOTION_BLOCKING_NO_LEAVES,
    OCEAN_FLOOR,
    OCEAN_FLOOR_WG,
    WORLD_SURFACE,
    WORLD_SURFACE_WG
}
