// Stand-in for the Bukkit server API (org.bukkit.command.PluginCommand): a command declared in a
// plug-in's plugin.yml, run through the executor and tab completer the plug-in sets.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the command; false when no executor is set or it reports wrong usage. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? Collections.emptyList()
                : completer.onTabComplete(sender, this, alias, args);
    }
}
