// Stand-in for a Bukkit server: loads the plug-in jars in its plugins/ folder as a server does, ticks
// 20 times a second and takes console lines (see the README for the lines it reads).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads console lines on one thread, between scheduler ticks spaced 50 ms apart, and ends on stop
 * or at end of input, then disables the plug-ins. Before that, it enables each plugs-in jar in
 * file-name order under the name from its plugin.yml. Each console line goes through handle, which
 * sends ping and login events to the plugin manager. Other words go to the commands the plug-ins
 * declared, run as the console or as a joined player.
 */
public final class StandInServer implements Server {

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Online> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** A server whose plugins/ folder is in folder, printing to out. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Starts the server in the folder given (run by default) and reads console lines. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        File[] jars = new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) server.enable(jar);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // end of input all the same
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // Lines run between ticks, on this thread, as the tasks do.
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += 50_000_000L;
            } else if (!server.handle(line)) {
                break;
            }
        }
        server.disable();
    }

    /** Loads a plug-in jar (or classes folder) from its plugin.yml and enables it. */
    public JavaPlugin enable(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        Map<?, ?> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Map<String, PluginCommand> declared = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> map) {
            map.keySet().forEach(key -> declared.put(String.valueOf(key), new PluginCommand()));
        }
        commands.putAll(declared);
        JavaPlugin plugin = Class.forName(String.valueOf(description.get("main")), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(new File(folder, "plugins"), name), loader, declared);
        plugins.put(name, plugin);
        print("Enabling " + name);
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        // Plug-ins are disabled here in the order they were enabled, unlike Bukkit, which disables
        // them in reverse order of loading.
        plugins.forEach((name, plugin) -> {
            print("Disabling " + name);
            plugin.onDisable();
        });
        plugins.clear();
    }

    public void tick() {
        scheduler.tick();
    }

    /** Runs one console line; false for stop. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                return false;
            }
            case "ping" -> {
                ServerListPingEvent event = new ServerListPingEvent("A Minecraft Server");
                pluginManager.callEvent(event);
                print("MOTD: " + event.getMotd());
            }
            case "join" -> {
                if (words.length < 2) {
                    print("Usage: join NAME [PERMISSION ...]");
                } else {
                    join(words[1], Arrays.copyOfRange(words, 2, words.length));
                }
            }
            case "as" -> {
                Online player = words.length < 3 ? null : players.get(words[1]);
                if (player == null) {
                    print("Usage: as NAME COMMAND ..., with NAME online");
                } else {
                    dispatch(player, Arrays.copyOfRange(words, 2, words.length), false);
                }
            }
            case "tab" -> {
                boolean named = words.length > 2 && players.containsKey(words[1]);
                // A line ending in a space completes a new, empty argument.
                String[] rest = Arrays.copyOfRange(words, named ? 2 : 1, words.length);
                if (line.endsWith(" ") || rest.length == 1) {
                    rest = Arrays.copyOf(rest, rest.length + 1);
                    rest[rest.length - 1] = "";
                }
                dispatch(named ? players.get(words[1]) : console, rest, true);
            }
            default -> dispatch(console, words, false);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String[] words, boolean complete) {
        String label = words.length == 0 ? "" : words[0].replaceFirst("^/", "").toLowerCase();
        PluginCommand command = commands.get(label);
        String[] args = Arrays.copyOfRange(words, Math.min(1, words.length), words.length);
        if (command == null) {
            print("Unknown command: " + label);
        } else if (complete) {
            print(String.valueOf(command.tabComplete(sender, label, args)));
        } else {
            command.execute(sender, label, args);
        }
    }

    private void join(String name, String[] permissions) {
        Online player = new Online(name, new HashSet<>(Arrays.asList(permissions)));
        PlayerLoginEvent event = new PlayerLoginEvent(player);
        pluginManager.callEvent(event);
        if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
            players.put(name, player);
            print(name + " joined");
        } else {
            print(name + " was refused: " + event.getKickMessage());
        }
    }

    /** Prints without colour codes, as a console shows text. */
    private void print(String text) {
        out.println(text.replaceAll("\u00a7.", ""));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /** A logged-in player with only the permissions it joined with. */
    private final class Online implements Player {
        private final String name;
        private final Set<String> permissions;

        Online(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        /**
         * A player here has only the permissions named when it joined, with no operator status or
         * defaults. Bukkit differs: there, a permission not set on the player falls back to the
         * default that permission declares.
         */
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        public void kickPlayer(String message) {
            players.remove(name);
            print(name + " was kicked: " + message);
        }
    }
}
