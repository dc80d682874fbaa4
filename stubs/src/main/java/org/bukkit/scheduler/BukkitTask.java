/* Stand-in for Paper 1.21's org.bukkit.scheduler.BukkitTask. */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    void cancel();
}
