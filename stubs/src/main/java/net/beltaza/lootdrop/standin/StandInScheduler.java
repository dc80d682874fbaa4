/*
 * The stand-in server's schedulers: Bukkit's scheduler and Folia's region, global region and
 * entity schedulers all put their tasks on the one main thread, which runs the due ones each tick.
 */
package net.beltaza.lootdrop.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks by the tick they are due; a task of a disabled plug-in is refused, as Bukkit does. */
final class StandInScheduler implements BukkitScheduler, RegionScheduler, GlobalRegionScheduler {

    /** One task, once or every period ticks. */
    final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    synchronized Task add(Plugin plugin, Runnable body, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    /** Runs on the main thread once per tick. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.due <= tick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.body.run();
            } catch (Throwable fault) {
                server.getLogger().log(Level.WARNING, "A task of " + task.plugin.getName() + " failed", fault);
            }
            if (task.period > 0) {
                task.due = tick + task.period;
            } else {
                task.cancelled = true;
            }
        }
    }

    /** Drops a disabled plug-in's tasks. */
    synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> task.cancelled |= task.plugin == plugin);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 here makes the task run once; the CraftBukkit scheduler turns a period of
        // 0 into 1 and repeats the task every tick.
        return add(plugin, task, delay, period);
    }

    @Override
    public void execute(Plugin plugin, Location location, Runnable run) {
        // The location is ignored: the task goes onto the one main thread, where Folia runs it on
        // the thread that owns that region.
        runTask(plugin, run);
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        runTask(plugin, run);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        ScheduledTask[] handle = new ScheduledTask[1];
        Task made = add(plugin, () -> task.accept(handle[0]), initialDelayTicks, Math.max(1, periodTicks));
        handle[0] = () -> {
            boolean already = made.cancelled;
            made.cancel();
            return already ? ScheduledTask.CancelledState.CANCELLED_ALREADY : ScheduledTask.CancelledState.CANCELLED_BY_CALLER;
        };
        return handle[0];
    }

    /** An entity's scheduler: runs while the entity is valid, else its retired callback. */
    EntityScheduler of(StandInEntity entity) {
        return (plugin, run, retired, delay) -> {
            if (!entity.isValid()) {
                return false;
            }
            add(plugin, () -> (entity.isValid() ? run : retired == null ? (Runnable) () -> { } : retired).run(), delay, 0);
            return true;
        };
    }
}
