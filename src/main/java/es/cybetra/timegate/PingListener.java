/*
 * Replaces the server-list message on every ping with the open or closed text, naming the closing
 * time while open and the opening time while closed, as the schedule reports at that moment.
 */
package es.cybetra.timegate;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

/** Shows whether the gate is open in the server list. */
final class PingListener implements Listener {

    private final TimeGatePlugin plugin;

    PingListener(TimeGatePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPing(ServerListPingEvent event) {
        Schedule.Status status = plugin.schedule().status();
        event.setMotd(status.open
                ? plugin.messages().motdOpen(status.closeLabel)
                : plugin.messages().motdClosed(status.openLabel));
    }
}
