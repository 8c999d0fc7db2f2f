// Stand-in for the Bukkit server API (org.bukkit.command.Command).
package org.bukkit.command;

/** A command. */
public abstract class Command {
}
