/* Stand-in for Paper 1.21's io.papermc.paper.threadedregions.scheduler.EntityScheduler. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks where an entity is, or the retired callback once it is gone (Folia). */
public interface EntityScheduler {

    /** False when the entity is gone already and nothing will run. */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
}
