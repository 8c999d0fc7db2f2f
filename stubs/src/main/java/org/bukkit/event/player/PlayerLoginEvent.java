// Stand-in for the Bukkit server API (org.bukkit.event.player.PlayerLoginEvent): only what
// TimeGate and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player trying to log in; a listener may refuse the login with a message. */
public final class PlayerLoginEvent {

    public enum Result { ALLOWED, KICK_OTHER }

    private final Player player;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
