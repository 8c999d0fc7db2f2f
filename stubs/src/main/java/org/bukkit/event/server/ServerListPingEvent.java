// Stand-in for the Bukkit server API (org.bukkit.event.server.ServerListPingEvent): only what
// TimeGate and the stand-in server call.
package org.bukkit.event.server;

/** A client asking for the server-list entry; listeners may change its MOTD. */
public final class ServerListPingEvent {

    private String motd;

    public ServerListPingEvent(String motd) {
        this.motd = motd;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }
}
