// A stand-in of org.bukkit.plugin.PluginManager (plugins and event dispatch) so that DorleDex runs here.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * The loaded plugins, and the event handlers they register. Handlers are filed under the event
 * class that declares getHandlerList, so a handler of a subclass without its own list (such as
 * EntityDamageByEntityEvent) sits in its parent's list and is picked by its parameter type.
 */
public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<PluginHandle> plugins = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Registration>> handlers = new ConcurrentHashMap<>();

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type,
                                EventPriority priority, boolean ignoreCancelled) {}

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public Plugin getPlugin(String name) {
        PluginHandle handle = handle(name);
        return handle == null ? null : handle.plugin();
    }

    @Override
    public boolean isPluginEnabled(String name) {
        PluginHandle handle = handle(name);
        return handle != null && handle.isEnabled();
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            Class<?> owner = handlerListOwner(type);
            if (owner == null) {
                plugin.getLogger().severe("Cannot register " + method + ": " + type.getName()
                        + " has no static getHandlerList method");
                continue;
            }
            // Listener classes are often not public; their public methods still need this to be called.
            method.setAccessible(true);
            Registration registration = new Registration(plugin, listener, method, type,
                    annotation.priority(), annotation.ignoreCancelled());
            List<Registration> list = handlers.computeIfAbsent(owner, ignored -> new CopyOnWriteArrayList<>());
            int index = 0;
            while (index < list.size() && list.get(index).priority().ordinal() <= registration.priority().ordinal()) {
                index++;
            }
            list.add(index, registration);
        }
    }

    /**
     * Runs the handlers from LOWEST to MONITOR. As on the real server an async event must not be
     * fired on the main thread, nor a sync event off it.
     */
    @Override
    public void callEvent(Event event) {
        boolean primary = server.isPrimaryThread();
        if (event.isAsynchronous() && primary) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !primary) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        Class<?> owner = handlerListOwner(event.getClass());
        List<Registration> list = owner == null ? null : handlers.get(owner);
        if (list == null) {
            return;
        }
        for (Registration registration : list) {
            if (!registration.type().isInstance(event)) {
                continue;
            }
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException exception) {
                log(registration, event, exception.getCause());
            } catch (IllegalAccessException exception) {
                log(registration, event, exception);
            }
        }
    }

    /** Plugins in load order. */
    List<PluginHandle> handles() {
        return plugins;
    }

    void add(PluginHandle handle) {
        if (handle(handle.description().getName()) != null) {
            throw new IllegalStateException("A plugin named " + handle.description().getName() + " is already loaded");
        }
        plugins.add(handle);
    }

    /** The plugin is enabled before onEnable runs; one that throws there is disabled again. */
    void enable(PluginHandle handle) {
        if (handle.isEnabled()) {
            return;
        }
        String name = handle.description().getName() + " v" + handle.description().getVersion();
        handle.logger().info("Enabling " + name);
        handle.enabled(true);
        try {
            handle.plugin().onEnable();
        } catch (Throwable throwable) {
            handle.logger().log(Level.SEVERE, "Error occurred while enabling " + name + " (Is it up to date?)", throwable);
            disable(handle);
        }
    }

    /** onDisable runs with the plugin already disabled; its tasks, handlers and services go with it. */
    void disable(PluginHandle handle) {
        if (!handle.isEnabled()) {
            return;
        }
        String name = handle.description().getName() + " v" + handle.description().getVersion();
        handle.logger().info("Disabling " + name);
        handle.enabled(false);
        try {
            handle.plugin().onDisable();
        } catch (Throwable throwable) {
            handle.logger().log(Level.SEVERE, "Error occurred while disabling " + name, throwable);
        }
        Plugin plugin = handle.plugin();
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.values().forEach(list -> list.removeIf(registration -> registration.plugin() == plugin));
    }

    private PluginHandle handle(String name) {
        for (PluginHandle handle : plugins) {
            if (handle.description().getName().equals(name)) {
                return handle;
            }
        }
        return null;
    }

    /** The class, from type upwards, that declares the static getHandlerList. */
    private static Class<?> handlerListOwner(Class<?> type) {
        for (Class<?> current = type; current != null && Event.class.isAssignableFrom(current);
                current = current.getSuperclass()) {
            try {
                if (Modifier.isStatic(current.getDeclaredMethod("getHandlerList").getModifiers())) {
                    return current;
                }
            } catch (NoSuchMethodException ignored) {
                // Look at the superclass.
            }
        }
        return null;
    }

    private static void log(Registration registration, Event event, Throwable throwable) {
        registration.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                + registration.plugin().getDescription().getName(), throwable);
    }
}
