/*
 * The stand-in server's plug-in manager and services manager: the loaded plug-in plus Vault and
 * PlaceholderAPI as present plug-ins, @EventHandler methods called by priority, and the Vault
 * economy as the one service.
 */
package net.beltaza.lootdrop.standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/** Plug-ins by name, their listeners, and the services they can look up. */
final class StandInPlugins implements PluginManager, ServicesManager {

    /** A plug-in that is only there to be found, such as Vault. */
    private record Present(String getName, StandInServer server) implements Plugin {
        @Override
        public File getDataFolder() {
            return new File(server.runFolder(), "plugins/" + getName);
        }

        @Override
        public PluginDescriptionFile getDescription() {
            return new PluginDescriptionFile(getName, "stand-in", getName);
        }

        @Override
        public InputStream getResource(String filename) {
            // Any file name gives null in this stub, where a real plug-in would read that resource
            // from its own jar.
            return null;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public Logger getLogger() {
            return server.getLogger();
        }
    }

    /** One @EventHandler method. */
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final StandInServer server;
    private final JavaPluginLoader loader;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    final StandInEconomy economy = new StandInEconomy();
    private final RegisteredServiceProvider<Economy> bank;

    StandInPlugins(StandInServer server) {
        this.server = server;
        loader = new JavaPluginLoader(server);
        for (String name : List.of("Vault", "PlaceholderAPI")) {
            plugins.put(name.toLowerCase(Locale.ROOT), new Present(name, server));
        }
        bank = new RegisteredServiceProvider<>(Economy.class, economy, ServicePriority.Normal, plugins.get("vault"));
    }

    JavaPluginLoader loader() {
        return loader;
    }

    void add(JavaPlugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    List<JavaPlugin> loaded() {
        List<JavaPlugin> list = new ArrayList<>();
        plugins.values().forEach(plugin -> {
            if (plugin instanceof JavaPlugin java) {
                list.add(java);
            }
        });
        return list;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, including inherited ones, are found here; Bukkit also registers
        // @EventHandler methods that the listener's class declares as non-public.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /** Calls each enabled plug-in's handlers for the event, in priority order, skipping ignoreCancelled ones once cancelled. */
    <T extends Event> T call(T event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event) || !handler.plugin().isEnabled()
                    || handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException fault) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), fault.getCause() == null ? fault : fault.getCause());
            }
        }
        return event;
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            loader.disablePlugin(java);
            handlers.removeIf(handler -> handler.plugin() == plugin);
            server.scheduler().cancelTasks(plugin);
            server.worlds().forEach(world -> world.dropTickets(plugin));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        // Any service other than Economy gives null in this stub, where Bukkit returns the
        // highest-priority provider registered for that service.
        return service == Economy.class ? (RegisteredServiceProvider<T>) bank : null;
    }
}
