// Stand-in for the Bukkit server API (org.bukkit.command.CommandSender): only what TimeGate calls.
package org.bukkit.command;

/** Whoever runs a command: the console or a player. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
