// Stand-in for the Bukkit server API (org.bukkit.entity.Player): only what TimeGate calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** A player on the server. */
public interface Player extends CommandSender {

    /** Disconnects the player with this message. */
    void kickPlayer(String message);
}
