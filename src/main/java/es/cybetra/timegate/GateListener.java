/*
 * Decides at login whether a player may join: logins already refused and bypass holders pass
 * untouched, otherwise the schedule's current status lets the login through, refuses it inside the
 * lockout before closing, or refuses it with Messages.forClosed text.
 */
package es.cybetra.timegate;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

/** Turns away players who try to log in outside — or right at the edge of — active hours. */
final class GateListener implements Listener {

    private final TimeGatePlugin plugin;

    GateListener(TimeGatePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onLogin(PlayerLoginEvent event) {
        // HIGH priority runs after lower-priority listeners, so a refusal they set is left as it
        // is.
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) return;
        if (event.getPlayer().hasPermission(plugin.bypassPermission())) return;

        Schedule schedule = plugin.schedule();
        Schedule.Status status = schedule.status();

        if (status.open) {
            // Too close to closing to make joining worthwhile.
            long lockout = plugin.lockoutSeconds();
            // With a lockout of 300 and 120 seconds left, the login is refused; a
            // secondsUntilClose of -1 never triggers it.
            if (lockout > 0
                    && status.secondsUntilClose >= 0
                    && status.secondsUntilClose <= lockout) {
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                        plugin.messages().lockedSoon(status));
            }
            return;
        }

        event.disallow(PlayerLoginEvent.Result.KICK_OTHER,
                plugin.messages().forClosed(status, schedule.overrideMessage()));
    }
}
