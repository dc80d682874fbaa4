/*
 * Runs tasks on the right thread for the server: the region, entity and global region schedulers
 * on Folia, the Bukkit scheduler's main thread everywhere else. A task the server refuses throws.
 */
package net.beltaza.lootdrop.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * One scheduling API over Folia and Paper/Spigot.
 */
public final class Scheduler {

    /** Folia is told apart by a class only it has; looked up once. */
    private static final boolean FOLIA = detect();

    private Scheduler() {
    }

    /** A repeating task that can be stopped, whichever scheduler runs it. */
    public interface Task {
        void cancel();
    }

    private static boolean detect() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Repeats the action on the global region (Folia) or the main thread. */
    public static Task timer(Plugin plugin, Runnable run, long delay, long period) {
        if (FOLIA) {
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, task -> run.run(), delay, period)::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, run, delay, period)::cancel;
    }

    /** Runs the action on the thread that owns the location. */
    public static void atLocation(Plugin plugin, Location location, Runnable run) {
        if (FOLIA) {
            Bukkit.getRegionScheduler().execute(plugin, location, run);
        } else {
            Bukkit.getScheduler().runTask(plugin, run);
        }
    }

    /** Runs the action on the thread that owns the entity, which follows it between regions. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable run) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, run);
        } else if (!entity.getScheduler().execute(plugin, run, null, 1)) {
            // false means the entity is gone (removed or logged out), so the action never runs.
            throw new IllegalStateException("The entity is gone, so the task was refused");
        }
    }

    /** Runs the action on the global region (Folia) or the main thread. */
    public static void global(Plugin plugin, Runnable run) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, run);
        } else {
            Bukkit.getScheduler().runTask(plugin, run);
        }
    }
}
