// Stand-in for the Bukkit server API (org.bukkit.scheduler.BukkitTask): a task repeated by the
// scheduler until cancelled.
package org.bukkit.scheduler;

public final class BukkitTask {

    final Runnable task;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(Runnable task, long nextTick, long period) {
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
