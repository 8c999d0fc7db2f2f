// Stand-in for the Bukkit server API (org.bukkit.Server): only what TimeGate calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server a plug-in runs in. */
public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** A snapshot of the players online now. */
    Collection<? extends Player> getOnlinePlayers();
}
