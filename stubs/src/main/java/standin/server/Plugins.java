/*
 * The stand-in server's plugin manager: loads plugins from jars or class folders by plugin.yml into their own
 * (child-first) class loaders, enables them in order (built-in stand-ins first, then by depend/softdepend),
 * dispatches events to @EventHandler methods by priority and ignoreCancelled, keeps registered permissions and
 * the services manager.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugins, listeners, permissions and services of one stand-in server. */
final class Plugins implements PluginManager {
    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    /** Raised whenever permissions change, so players recompute theirs. */
    final AtomicInteger permissionVersion = new AtomicInteger();
    final Services services = new Services();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    Plugins(StandInServer server) {
        this.server = server;
    }

    // ----- loading and enabling -----

    /** Creates the built-in stand-ins, then loads every given jar or class folder. */
    void loadAll(List<Path> jars) throws IOException {
        if (server.option("no-core", null) == null) {
            builtIn("standin.core.CorePlugin", new PluginDescriptionFile("vystorm_core",
                    server.option("core-version", "0.65.0"), "standin.core.CorePlugin"));
        }
        Set<String> without = Set.of(server.option("without", "").split(","));
        for (Hosts.Kind kind : Hosts.Kind.values()) {
            if (without.contains(kind.plugin)) continue;
            builtIn(Hosts.class.getName(), new PluginDescriptionFile(kind.plugin, "1.0-standin", Hosts.class.getName()));
        }
        // Unlike Bukkit's server, which calls onLoad on each plugin after loading it, nothing here
        // calls onLoad.
        List<JavaPlugin> loaded = new ArrayList<>();
        for (Path jar : jars) {
            try {
                loaded.add(load(jar));
            } catch (Exception | LinkageError failed) {
                server.logger.log(Level.SEVERE, "Could not load " + jar, failed);
            }
        }
        // A plugin goes after the plugins it (soft-)depends on; otherwise the given order stays.
        List<JavaPlugin> ordered = new ArrayList<>();
        // Dependencies only affect the order in this stub. Bukkit refuses to load a plugin whose
        // hard dependency is missing, raising an unknown-dependency error. When every remaining
        // plugin waits on another, as in a cycle, this loop simply takes the first.
        while (!loaded.isEmpty()) {
            JavaPlugin next = loaded.stream().filter(p -> loaded.stream().noneMatch(other -> other != p && needs(p, other)))
                    .findFirst().orElse(loaded.getFirst());
            loaded.remove(next);
            ordered.add(next);
        }
        for (JavaPlugin plugin : ordered) plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugins.remove(plugin.getName().toLowerCase(Locale.ROOT)));
    }

    private static boolean needs(JavaPlugin plugin, JavaPlugin other) {
        String name = other.getName();
        return plugin.getDescription().getDepend().contains(name) || plugin.getDescription().getSoftDepend().contains(name);
    }

    private void builtIn(String type, PluginDescriptionFile description) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(type).getConstructor().newInstance();
            setUp(plugin, description);
        } catch (ClassNotFoundException absent) {
            server.logger.warning("Built-in stand-in " + type + " is not in this build; " + description.getName() + " is missing");
        } catch (ReflectiveOperationException failed) {
            server.logger.log(Level.SEVERE, "Could not create " + description.getName(), failed);
        }
    }

    private JavaPlugin load(Path jar) throws Exception {
        URL url = jar.toUri().toURL();
        PluginDescriptionFile description;
        try (URLClassLoader probe = new URLClassLoader(new URL[]{url}, null);
             InputStream yml = probe.getResourceAsStream("plugin.yml")) {
            if (yml == null) throw new IOException("no plugin.yml in " + jar);
            description = new PluginDescriptionFile(yml);
        }
        PluginLoader loader = new PluginLoader(url, getClass().getClassLoader(), server.spigot);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getConstructor().newInstance();
        setUp(plugin, description);
        return plugin;
    }

    private void setUp(JavaPlugin plugin, PluginDescriptionFile description) {
        File folder = server.dir.resolve("plugins").resolve(description.getName()).toFile();
        plugin.initialize(server, description, folder, server.logger(description.getName(), description.getName()));
        description.getPermissions().forEach(this::addPermission);
        plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin);
    }

    void enableAll() {
        for (JavaPlugin plugin : List.copyOf(plugins.values())) {
            StandInServer.print("log", "INFO [" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
                // No PluginEnableEvent is fired after onEnable in this stub, unlike Bukkit's
                // plugin manager.
                plugin.onEnable();
            } catch (Exception | LinkageError failed) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failed);
                disable(plugin);
            }
        }
    }

    void disableAll() {
        List<JavaPlugin> order = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(order);
        order.forEach(this::disable);
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        StandInServer.print("log", "INFO [" + plugin.getName() + "] Disabling " + plugin.getName());
        try {
            // No PluginDisableEvent is fired in this stub, unlike Bukkit's plugin manager.
            plugin.onDisable();
        } catch (Exception | LinkageError failed) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failed);
        }
        plugin.setEnabled(false);
        handlers.removeIf(handler -> handler.plugin == plugin);
        server.scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
    }

    // ----- PluginManager -----

    @Override public synchronized Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }
    @Override public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            methods.addAll(List.of(type.getDeclaredMethods()));
        }
        for (Method method : methods) {
            EventHandler marker = method.getAnnotation(EventHandler.class);
            if (marker == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], marker.priority(), marker.ignoreCancelled()));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) if (handler.type.isInstance(event)) matching.add(handler);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : matching) {
            if (handler.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!handler.plugin.isEnabled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException thrown) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getName(), thrown.getCause());
            } catch (IllegalAccessException unreachable) {
                throw new IllegalStateException(unreachable);
            }
        }
    }

    @Override public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    void addPermission(Permission permission) {
        // A name that is already defined silently keeps its first permission in this stub, while
        // Bukkit's addPermission throws IllegalArgumentException for it.
        permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission);
        permissionVersion.incrementAndGet();
    }

    Collection<Permission> permissions() { return permissions.values(); }

    // ----- services -----

    /** Services by type; the first registration of a type is the one handed out. */
    static final class Services implements ServicesManager {
        private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

        @Override
        public <T> void register(Class<T> service, T provider, Plugin plugin) {
            providers.computeIfAbsent(service, type -> new CopyOnWriteArrayList<>())
                    .add(new RegisteredServiceProvider<>(provider, plugin));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            List<RegisteredServiceProvider<?>> list = providers.get(service);
            // The earliest registration wins in this stub, whatever its priority, while Bukkit
            // hands out the registration with the highest ServicePriority.
            return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.getFirst();
        }

        @Override
        public Collection<Class<?>> getKnownServices() {
            List<Class<?>> known = new ArrayList<>();
            providers.forEach((type, list) -> { if (!list.isEmpty()) known.add(type); });
            return known;
        }

        void unregisterAll(Plugin plugin) {
            providers.values().forEach(list -> list.removeIf(registration -> registration.getPlugin() == plugin));
        }
    }

    /**
     * A plugin's own class loader: its jar first, then the server's classes. In Spigot mode Paper's classes
     * (io.papermc.*) are hidden from it.
     */
    static final class PluginLoader extends URLClassLoader {
        static { registerAsParallelCapable(); }

        private final boolean spigot;

        PluginLoader(URL url, ClassLoader parent, boolean spigot) {
            super(new URL[]{url}, parent);
            this.spigot = spigot;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (spigot && name.startsWith("io.papermc.")) throw new ClassNotFoundException(name);
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = findLoadedClass(name);
                if (found == null && !name.startsWith("java.")) {
                    try {
                        found = findClass(name);
                    } catch (ClassNotFoundException notOwn) {
                        // the server's class
                    }
                }
                if (found == null) found = super.loadClass(name, false);
                if (resolve) resolveClass(found);
                return found;
            }
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }
}
