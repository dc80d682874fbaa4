/* Stand-in for Paper 1.21's io.papermc.paper.threadedregions.scheduler.ScheduledTask. */
package io.papermc.paper.threadedregions.scheduler;

/** A task given to one of Folia's schedulers. */
public interface ScheduledTask {

    CancelledState cancel();

    /** What a cancel attempt achieved. */
    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY }
}
