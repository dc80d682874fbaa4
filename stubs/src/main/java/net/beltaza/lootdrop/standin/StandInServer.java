/*
 * A plain stand-in for a Paper server: two flat worlds, players made at the console, a main
 * thread at 20 ticks a second, and one plug-in loaded from its jar (or, in tests, from the class
 * path) and enabled as Paper does. Console lines are queued to the main thread; everything that
 * reaches the console or a player is printed as one line and kept for tests.
 */
package net.beltaza.lootdrop.standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server. From the command line: {@code java -jar stand-in-server.jar <plugin jar>
 * [run folder, default run]}, then console lines on standard input until {@code stop} or its end
 * (see {@link StandInConsole} for the verbs).
 *
 * <p>In-process, for tests:
 * <pre>
 * StandInServer server = new StandInServer(runFolder); // worlds up, main thread ticking
 * server.load(LootDropPlugin.class);                   // plugin.yml from that class's loader, enabled
 * List&lt;String&gt; lines = server.console("join Alex op"); // one console line, run on the main thread
 * server.stop();                                       // disables the plug-in, ends the main thread
 * </pre>
 * {@code console} returns the lines printed while it ran (for {@code wait 2}, all lines of those
 * two seconds); {@link #output()} gives every line since the start.
 */
public final class StandInServer implements Server {

    private final File runFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<String> output = new ArrayList<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    /** Online players by lower-case name, in joining order. */
    final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    /** Permission defaults from plugin.yml: op, true, false or not op. */
    private final Map<String, String> permissions = new HashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPlugins plugins = new StandInPlugins(this);
    private final StandInConsole verbs = new StandInConsole(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(plain(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return allowed(name, true);
        }
    };
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread main = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private int entityIds;

    public StandInServer(File runFolder) {
        this.runFolder = runFolder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.SEVERE ? "ERROR"
                        : record.getLevel() == Level.WARNING ? "WARN" : "INFO";
                print("[" + level + "] " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    trace.toString().lines().forEach(StandInServer.this::print);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        worlds.put("world", new StandInWorld(this, "world", World.Environment.NORMAL));
        worlds.put("world_nether", new StandInWorld(this, "world_nether", World.Environment.NETHER));
        commands.put("give", new StandInConsole.Give(this));
        commands.put("minecraft:give", commands.get("give"));
        Bukkit.setServer(this);
        main.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: java -jar stand-in-server.jar <plugin jar> [run folder, default run]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "run"));
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                StandInServer.class.getClassLoader());
        // findResource looks in the plug-in's jar only, not in the server's own class path.
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            System.out.println("No plugin.yml in " + args[0]);
            System.exit(2);
        }
        server.load(descriptor, loader);
        server.print("[INFO] Done - type a console line, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && server.running; line = in.readLine()) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Loads and enables the plug-in whose plugin.yml the class's loader holds. */
    public JavaPlugin load(Class<? extends JavaPlugin> main) {
        return load(main.getClassLoader().getResource("plugin.yml"), main.getClassLoader());
    }

    /** Reads plugin.yml, creates the main class with its data folder, registers commands and permissions, enables it. */
    private JavaPlugin load(URL descriptor, ClassLoader loader) {
        return onMain(() -> {
            YamlConfiguration yml;
            try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
                yml = YamlConfiguration.loadConfiguration(reader);
            }
            PluginDescriptionFile description = new PluginDescriptionFile(yml.getString("name"),
                    yml.getString("version"), yml.getString("main"));
            JavaPlugin plugin = plugins.loader().create(Class.forName(description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class), description, new File(runFolder, "plugins/" + description.getName()));
            plugins.add(plugin);
            String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
            ConfigurationSection declared = yml.getConfigurationSection("commands");
            for (String name : declared == null ? List.<String>of() : declared.getKeys(false)) {
                PluginCommand command = new PluginCommand(name, plugin);
                List<String> labels = new ArrayList<>(List.of(name));
                labels.addAll(declared.getStringList(name + ".aliases"));
                for (String label : labels) {
                    // The bare label goes to whoever took it first; plugin:label always reaches this one.
                    commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                    commands.put(prefix + label.toLowerCase(Locale.ROOT), command);
                }
            }
            ConfigurationSection perms = yml.getConfigurationSection("permissions");
            for (String path : perms == null ? List.<String>of() : perms.getKeys(true)) {
                if (path.endsWith(".default")) {
                    permissions.put(path.substring(0, path.length() - 8).toLowerCase(Locale.ROOT),
                            String.valueOf(perms.get(path)).toLowerCase(Locale.ROOT));
                }
            }
            plugins.loader().enablePlugin(plugin);
            return plugin;
        });
    }

    /** Runs one console line (a verb, or a command run as the console) and gives back what it printed. */
    public List<String> console(String line) {
        int from = output().size();
        String[] words = line.strip().split("\\s+");
        if (words[0].equalsIgnoreCase("wait")) {
            verbs.waitFor(words);
        } else if (words[0].equalsIgnoreCase("stop")) {
            stop();
        } else {
            onMain(() -> {
                verbs.run(line);
                return null;
            });
        }
        List<String> all = output();
        return all.subList(Math.min(from, all.size()), all.size());
    }

    /** Every line printed since the start. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Disables the plug-ins and ends the main thread. */
    public void stop() {
        if (!running) {
            return;
        }
        onMain(() -> {
            print("[INFO] Stopping the server");
            plugins.loaded().forEach(plugins::disablePlugin);
            return null;
        });
        running = false;
        try {
            main.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The main thread: console lines first, then the due tasks, every 50 ms. */
    private void loop() {
        long next = System.nanoTime();
        while (running) {
            for (Runnable line = queue.poll(); line != null; line = queue.poll()) {
                line.run();
            }
            scheduler.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            } else if (sleep < -1_000_000_000L) {
                next = System.nanoTime(); // far behind: start counting again rather than race
            }
        }
    }

    /** Runs the work on the main thread and waits for it; a failure is logged and gives null. */
    <T> T onMain(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(() -> {
            try {
                return work.call();
            } catch (Throwable fault) {
                logger.log(Level.SEVERE, "Console line failed", fault);
                return null;
            }
        });
        if (Thread.currentThread() == main || !running) {
            task.run();
        } else {
            queue.add(task);
        }
        try {
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    /** Text without colour codes, on one line. */
    static String plain(String text) {
        return ChatColor.stripColor(text).replace("\n", " | ");
    }

    int nextEntityId() {
        return ++entityIds;
    }

    File runFolder() {
        return runFolder;
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    StandInPlugins plugins() {
        return plugins;
    }

    Collection<StandInWorld> worlds() {
        return worlds.values();
    }

    List<StandInPlayer> players() {
        return new ArrayList<>(online.values());
    }

    Map<String, Command> commands() {
        return commands;
    }

    /** A permission by its plugin.yml default; one no plug-in declared is for operators, as in Bukkit. */
    boolean allowed(String permission, boolean op) {
        return switch (permissions.getOrDefault(permission.toLowerCase(Locale.ROOT), "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.21 (stand-in for Paper)";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players();
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public StandInPlugins getPluginManager() {
        return plugins;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPlugins getServicesManager() {
        return plugins;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(size, owner, title);
    }

    /** Runs the command line as the sender; an unknown command is told to the sender and gives false. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        Command command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException fault) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", fault);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT)) instanceof PluginCommand command ? command : null;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }
}
