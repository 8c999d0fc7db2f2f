// Stand-in for the Bukkit server API (org.bukkit.scheduler.BukkitScheduler): runs tasks by server
// ticks, on the thread that calls tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task after delay ticks, then every period ticks. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Advances one tick and runs the tasks that fall due. */
    public void tick() {
        currentTick++;
        tasks.removeIf(t -> t.cancelled);
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (!t.cancelled && t.nextTick <= currentTick) {
                t.nextTick = currentTick + t.period;
                t.task.run();
            }
        }
    }
}
