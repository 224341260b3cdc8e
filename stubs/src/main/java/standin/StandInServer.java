// A stand-in of the Paper server (org.bukkit.Server) so that DorleDex runs here.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The server in memory: worlds, online players, plugins, commands, services, the console and the
 * main thread. The host (the run, or a test) drives it through the methods below the Server
 * members: join and quit players, type commands, tick the clock.
 */
public final class StandInServer implements Server {
    private final File folder;
    private final Logger logger = new StandInLogger(null);
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInConsole console = new StandInConsole();
    private final ScoreboardManager scoreboardManager = new StandInScoreboardManager();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    /** Command names and aliases, lower case; a later registration of a label replaces the earlier. */
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    private StandInServer(File folder) {
        this.folder = folder;
    }

    /** Starts a server in that folder with the world "world"; the calling thread is its main thread. */
    public static StandInServer start(File serverFolder) {
        Permissions.clear();
        StandInServer server = new StandInServer(serverFolder);
        new File(serverFolder, "plugins").mkdirs();
        Bukkit.setServer(server);
        server.createWorld("world");
        return server;
    }

    /** Where a player joins and where the console's Paper commands run: 0.5, 64, 0.5. */
    public static Location spawn(World world) {
        return new Location(world, 0.5, 64, 0.5);
    }

    public File folder() {
        return folder;
    }

    public Logger getLogger() {
        return logger;
    }

    // ---- Server ----

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(players);
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** The online player of that name, ignoring case, or null. */
    public StandInPlayer player(String name) {
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public World getWorld(UUID id) {
        for (World world : worlds) {
            if (world.getUID().equals(id)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equalsIgnoreCase(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    /** Searches the online players, then every world's entities. */
    @Override
    public Entity getEntity(UUID id) {
        StandInPlayer player = getPlayer(id);
        if (player != null) {
            return player;
        }
        for (World world : worlds) {
            for (Entity entity : ((StandInWorld) world).getEntities()) {
                if (entity.getUniqueId().equals(id)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /** As the API does: unknown label tells the sender and returns false; a failing command throws. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = command(sender, label);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException exception) {
            throw new IllegalStateException("Unhandled exception executing command '" + label + "'", exception);
        }
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return new StandInBlockData(material);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new StandInBossBar(title, color, style);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandInInventory(holder, size, title);
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public PlayerProfile createProfile(UUID id) {
        return new StandInProfile(id);
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    // ---- the host's part ----

    public StandInWorld createWorld(String name) {
        StandInWorld world = new StandInWorld(name);
        worlds.add(world);
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    /** A player (with the offline-mode UUID of its name) joins at the spawn of "world". */
    public StandInPlayer join(String name, boolean op) {
        return join(name, op, StandInPlayer.CLIENT_LOCALE);
    }

    /** The same, with the client's locale as a client reports it (en_us, es_es, ru_ru). */
    public StandInPlayer join(String name, boolean op, String locale) {
        if (player(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(name, id, spawn(getWorld("world")));
        player.setOp(op);
        player.setLocale(locale);
        players.add(player);
        logger.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    /** Closes the player's open inventory, fires PlayerQuitEvent, then the player is gone (offline, out of its world). */
    public void quit(StandInPlayer player) {
        if (player.getOpenInventory() != null) {
            player.closeInventory();
        }
        pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        players.remove(player);
        player.disconnect();
        logger.info(player.getName() + " left the game");
    }

    public Plugin loadPlugin(File jarOrClassesDir) {
        return loadPlugins(List.of(jarOrClassesDir)).get(0);
    }

    /**
     * Loads plugins as the server does at startup: ordered by softdepend, every onLoad, then
     * every onEnable. A plugin that throws in onEnable is logged and disabled.
     */
    public List<Plugin> loadPlugins(List<File> files) {
        List<PluginLoader.Candidate> candidates = new ArrayList<>();
        for (File file : files) {
            candidates.add(PluginLoader.read(file));
        }
        List<PluginHandle> handles = new ArrayList<>();
        for (PluginLoader.Candidate candidate : PluginLoader.order(candidates)) {
            PluginHandle handle = PluginLoader.create(this, candidate);
            pluginManager.add(handle);
            handles.add(handle);
        }
        handles.forEach(this::onLoad);
        handles.forEach(pluginManager::enable);
        return handles.stream().<Plugin>map(PluginHandle::plugin).toList();
    }

    /**
     * Adds a plugin the stand-in creates itself (a stand-in of an optional plugin): it gets the
     * data folder plugins/name/, no packaged files and no plugin.yml, and is enabled at once.
     */
    public <T extends JavaPlugin> T addPlugin(String name, String version, Supplier<T> factory) {
        PluginHandle handle = new PluginHandle(this, new PluginDescriptionFile(name, version), null, file -> null, null);
        T plugin;
        try {
            plugin = handle.create(factory::get);
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        pluginManager.add(handle);
        onLoad(handle);
        pluginManager.enable(handle);
        return plugin;
    }

    /** Disables every plugin in reverse load order, then stops the clock and every task and closes the plugins' jars. */
    public void stop() {
        scheduler.runOnMain(() -> {
            List<PluginHandle> handles = new ArrayList<>(pluginManager.handles());
            for (int i = handles.size() - 1; i >= 0; i--) {
                pluginManager.disable(handles.get(i));
            }
            players.clear();
        });
        scheduler.shutdown();
        for (PluginHandle handle : pluginManager.handles()) {
            try {
                handle.close();
            } catch (IOException exception) {
                logger.log(Level.WARNING, "Could not close the class loader of " + handle.description().getName(), exception);
            }
        }
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    /** Runs n ticks on the calling thread, which is the main thread while it ticks. */
    public void tick(int n) {
        scheduler.tick(n);
    }

    /** For a run: a clock thread becomes the main thread and ticks 20 times a second. */
    public void startClock() {
        scheduler.startClock();
    }

    /** Runs host work on the main thread and waits for it (see StandInScheduler.runOnMain). */
    public void runOnMain(Runnable work) {
        scheduler.runOnMain(work);
    }

    public void registerCommand(Command command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /**
     * A command line as typed at the console or by a client, without the slash: the command runs,
     * or the sender hears "Unknown command"; a command that throws is logged and the sender told.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        try {
            return dispatchCommand(sender, commandLine);
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Command exception: /" + commandLine, exception);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /**
     * A player types a command (without the slash): PlayerCommandPreprocessEvent comes first, and a
     * cancelled one stops it; otherwise the (possibly changed) message is dispatched.
     */
    public boolean playerCommand(StandInPlayer player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        logger.info(player.getName() + " issued server command: " + event.getMessage());
        return dispatch(player, event.getMessage().substring(1));
    }

    /** Completes a typed line: labels while there is no space yet, else the command's own suggestions. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length == 1) {
            return commands.keySet().stream()
                    .filter(name -> name.startsWith(label) && command(sender, name) != null)
                    .sorted().toList();
        }
        Command command = command(sender, label);
        if (command == null) {
            return List.of();
        }
        List<String> result = command.tabComplete(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    /** The command of a label as this sender sees it: a Paper command needing a permission is hidden. */
    private Command command(CommandSender sender, String label) {
        Command command = commands.get(label);
        if (command instanceof PaperCommand paper && !paper.visibleTo(sender)) {
            return null;
        }
        return command;
    }

    private void onLoad(PluginHandle handle) {
        try {
            handle.plugin().onLoad();
        } catch (Throwable throwable) {
            handle.logger().log(Level.SEVERE, "Error occurred while loading " + handle.description().getName(), throwable);
        }
    }
}
