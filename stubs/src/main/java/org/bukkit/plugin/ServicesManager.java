// A stand-in of org.bukkit.plugin.ServicesManager so that DorleDex runs here.
package org.bukkit.plugin;

/** Services that plugins offer each other, looked up by their interface. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    /** The provider with the highest priority, or null when none is registered. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
