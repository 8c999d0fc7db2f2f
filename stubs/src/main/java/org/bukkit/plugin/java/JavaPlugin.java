// Stand-in for the Bukkit server API (org.bukkit.plugin.java.JavaPlugin): only what TimeGate and
// the stand-in server call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

/** A plug-in's main class; the server sets it up with init() before onEnable(). */
public abstract class JavaPlugin {

    private Server server;
    private URLClassLoader loader;
    private File configFile;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server: its data folder, the loader of its jar and its plugin.yml commands. */
    public final void init(Server server, String name, File dataFolder, URLClassLoader loader,
                           Map<String, PluginCommand> commands) {
        this.server = server;
        this.loader = loader;
        this.configFile = new File(dataFolder, "config.yml");
        this.commands = commands;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Copies the jar's config.yml to the data folder when no config file is there yet. */
    public void saveDefaultConfig() {
        URL bundled = loader.findResource("config.yml");
        if (configFile.exists() || bundled == null) return;
        try (InputStream in = bundled.openStream()) {
            configFile.getParentFile().mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + configFile, e);
        }
    }

    /** Rereads the config file; a file that cannot be read gives an empty config. */
    public void reloadConfig() {
        try {
            config = FileConfiguration.load(configFile);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not load " + configFile, e);
            config = new FileConfiguration();
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + configFile, e);
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    /** The command plugin.yml declares under this name, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }
}
