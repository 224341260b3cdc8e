// A stand-in of org.bukkit.plugin.PluginManager so that DorleDex runs here.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Plugin lookup and event dispatch. */
public interface PluginManager {
    /** Null when no plugin of that exact name is loaded; a disabled plugin is still returned. */
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
