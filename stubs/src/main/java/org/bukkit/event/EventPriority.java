// Stand-in for the Bukkit server API (org.bukkit.event.EventPriority): handlers of a lower
// priority run first.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGH
}
