/* Stand-in for Paper 1.21's io.papermc.paper.threadedregions.scheduler.RegionScheduler. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the region that owns a location (Folia). */
public interface RegionScheduler {

    void execute(Plugin plugin, Location location, Runnable run);
}
