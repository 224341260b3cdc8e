// A stand-in of org.bukkit.plugin.ServicesManager so that DorleDex runs here.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers per service, highest priority first (earlier registration first among equals). */
public final class StandInServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, ignored -> new ArrayList<>());
        // Unlike Bukkit's services manager, registering here fires no ServiceRegisterEvent.
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> entry) -> entry.getPriority()).reversed());
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list != null) {
            // Removing a provider here fires no ServiceUnregisterEvent, unlike Bukkit.
            list.removeIf(entry -> entry.getProvider() == provider);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    /** A disabled plugin's services go away with it. */
    synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(entry -> entry.getPlugin() == plugin));
    }
}
