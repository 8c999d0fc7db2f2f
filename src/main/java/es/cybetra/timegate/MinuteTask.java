package es.cybetra.timegate;

import org.bukkit.entity.Player;

/** Watches the clock and warns — and sweeps out — when the gate closes. */
final class MinuteTask implements Runnable {

    private final TimeGatePlugin plugin;
    /** Seconds left on the previous tick, to detect crossing a warning mark. */
    private long lastSeconds = -1;

    MinuteTask(TimeGatePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        Schedule schedule = plugin.schedule();
        Schedule.Status status = schedule.status();

        // The gate has shut: boot anyone who shouldn't be here (if configured to).
        if (!status.open) {
            // Resetting the tracker makes the first open tick after a reopening only record the
            // time left. Without it, marks crossed while closed would fire.
            lastSeconds = -1;
            if (plugin.kickOnClose()) {
                String message = plugin.messages().forClosed(status, schedule.overrideMessage());
                String bypass = plugin.bypassPermission();
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (!player.hasPermission(bypass)) {
                        player.kickPlayer(message);
                    }
                }
            }
            return;
        }

        // Announce only when crossing each warning mark.
        long seconds = status.secondsUntilClose;
        // An open state with no closing time has no marks to cross.
        if (seconds < 0) {
            lastSeconds = -1;
            return;
        }
        long previous = lastSeconds;
        lastSeconds = seconds;
        if (previous < 0) return; // just detected the open state: don't warn yet

        String bypass = plugin.bypassPermission();
        for (int mark : plugin.warningMarks()) {
            long threshold = mark * 60L;
            // Each mark fires once, on the tick where the time left drops from above the mark to
            // at or below it. For example, mark 5 is 300 s and fires when the count goes from 320
            // to 290. Several marks crossed in one tick all fire.
            if (previous > threshold && seconds <= threshold) {
                String warning = plugin.messages().warning(status.closeLabel, mark);
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (!player.hasPermission(bypass)) {
                        player.sendMessage(warning);
                    }
                }
            }
        }
    }
}
