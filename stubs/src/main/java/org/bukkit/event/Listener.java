// Stand-in for the Bukkit server API (org.bukkit.event.Listener).
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
