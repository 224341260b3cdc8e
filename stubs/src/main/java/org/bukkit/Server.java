// A stand-in of org.bukkit.Server so that DorleDex runs here.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** The server as plugins see it. */
public interface Server {
    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    ConsoleCommandSender getConsoleSender();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    World getWorld(UUID id);

    World getWorld(String name);

    List<World> getWorlds();

    Entity getEntity(UUID id);

    /** Runs a command line without its leading slash; false when no command has that label. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    BlockData createBlockData(String data);

    BlockData createBlockData(Material material);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    Inventory createInventory(InventoryHolder holder, int size, String title);

    ScoreboardManager getScoreboardManager();

    PlayerProfile createProfile(UUID id);

    boolean isPrimaryThread();
}
