// A stand-in of io.lumine.mythic.bukkit.MythicBukkit (the MythicMobs plugin) so that DorleDex runs here.
package io.lumine.mythic.bukkit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import standin.MythicMobManager;

/** The MythicMobs plugin and the way in to its mobs. */
public final class MythicBukkit extends JavaPlugin {
    private final MythicMobManager mobManager = new MythicMobManager(getLogger());

    /** The loaded MythicMobs plugin, or null when there is none. */
    public static MythicBukkit inst() {
        return Bukkit.getPluginManager().getPlugin("MythicMobs") instanceof MythicBukkit plugin ? plugin : null;
    }

    public MythicMobManager getMobManager() {
        return mobManager;
    }
}
