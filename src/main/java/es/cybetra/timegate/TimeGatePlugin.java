/*
 * Plugin entry point: on enable it writes the default config if none exists, builds the settings,
 * registers two listeners and the command handler, and starts a task that repeats every minute.
 * reloadSettings rebuilds the schedule, messages and warning marks from config and records any
 * parse problems, while the bypass, lockout and kick getters read the config live on each call.
 */
package es.cybetra.timegate;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class TimeGatePlugin extends JavaPlugin {

    private volatile Schedule schedule;
    private volatile Messages messages;
    private volatile List<Integer> warningMarks = List.of();
    private List<String> lastIssues = List.of();
    private BukkitTask clock;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Settings are built before the first task.run and the startup log line, which both use
        // the schedule.
        reloadSettings();

        getServer().getPluginManager().registerEvents(new GateListener(this), this);
        getServer().getPluginManager().registerEvents(new PingListener(this), this);

        PluginCommand command = getCommand("timegate");
        if (command != null) {
            TimeGateCommand handler = new TimeGateCommand(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        } else {
            getLogger().severe("The 'timegate' command is missing from plugin.yml.");
        }

        MinuteTask task = new MinuteTask(this);
        // 20 ticks per second times 60 gives 1200 ticks, one minute, for both the first delay and
        // the period.
        clock = getServer().getScheduler().runTaskTimer(this, task, 20L * 60L, 20L * 60L);
        // Runs once right away, since the timer's first run comes only after one minute.
        task.run();

        getLogger().info("Opening hours: " + schedule.describe());
    }

    @Override
    public void onDisable() {
        if (clock != null) {
            clock.cancel();
        }
    }

    void reloadSettings() {
        reloadConfig();
        List<String> issues = new ArrayList<>();
        schedule = Schedule.fromConfig(getConfig(), getLogger(), issues);
        messages = new Messages(getConfig());
        // An immutable copy, empty when the warnings key is missing.
        warningMarks = List.copyOf(getConfig().getIntegerList("warnings"));
        lastIssues = issues;
    }

    Schedule schedule() {
        return schedule;
    }

    Messages messages() {
        return messages;
    }

    List<Integer> warningMarks() {
        return warningMarks;
    }

    List<String> lastIssues() {
        return lastIssues;
    }

    String bypassPermission() {
        return getConfig().getString("bypass-permission", "timegate.bypass");
    }

    long lockoutSeconds() {
        // Negative values are clamped to zero, then minutes are converted to seconds, e.g. 5
        // becomes 300.
        return Math.max(0L, getConfig().getLong("lockout-minutes-before-close", 0L)) * 60L;
    }

    boolean kickOnClose() {
        return getConfig().getBoolean("kick-on-close", true);
    }
}
