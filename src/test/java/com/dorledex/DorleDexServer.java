package com.dorledex;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import standin.OptionalPlugins;
import standin.Output;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * The stand-in server with DorleDex loaded from the build output (target/classes: the compiled
 * plugin, its plugin.yml and bundled files) into a fresh folder, as a server loads it. Job tests
 * drive it as players and the console would, and tick the clock by hand.
 */
public final class DorleDexServer implements AutoCloseable {
    public final StandInServer server;
    public final Plugin plugin;
    /** What a run would print: the log, the console's replies and what the world shows. */
    private final Queue<String> output = new ConcurrentLinkedQueue<>();

    public DorleDexServer(Path folder) {
        this(folder, List.of());
    }

    /** With these stand-ins of optional plugins (OptionalPlugins names) enabled first, as softdepend orders them. */
    public DorleDexServer(Path folder, List<String> optionalPlugins) {
        Output.sink = output::add;
        server = StandInServer.start(folder.toFile());
        OptionalPlugins.load(server, optionalPlugins);
        plugin = server.loadPlugin(new File("target/classes"));
    }

    public StandInPlayer join(String name, boolean op) {
        return join(name, op, StandInPlayer.CLIENT_LOCALE);
    }

    /** A player whose client reports this locale (en_us, es_es, ru_ru). */
    public StandInPlayer join(String name, boolean op, String locale) {
        StandInPlayer player = server.join(name, op, locale);
        settle();
        return player;
    }

    /** The player types a command line (without the slash); returns what the player saw meanwhile. */
    public List<String> as(StandInPlayer player, String line) {
        return watch(player, () -> server.playerCommand(player, line));
    }

    /**
     * The client moves the player within its world, as a run's {@code @move} does: the player
     * stands at the new place while PlayerMoveEvent runs, then ends at its getTo(), or back where
     * it was when cancelled.
     */
    public List<String> move(StandInPlayer player, double x, double y, double z) {
        return watch(player, () -> {
            Location from = player.getLocation();
            Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
            PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
            player.moveTo(to);
            call(event);
            player.moveTo(from);
            if (!event.isCancelled() && event.getTo() != null) {
                player.moveTo(event.getTo());
            }
        });
    }

    /** A left or right click on a block of the player's world with the held item, as {@code @interact} does. */
    public List<String> interact(StandInPlayer player, boolean left, int x, int y, int z) {
        return watch(player, () -> {
            ItemStack held = player.getInventory().getItemInMainHand();
            call(new PlayerInteractEvent(player, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                    held.getType().isAir() ? null : held, player.getWorld().getBlockAt(x, y, z)));
        });
    }

    /**
     * A click on a raw slot of the open inventory, as {@code @click} does; only the event, since
     * DorleDex menus cancel every click and so no item moves.
     */
    public List<String> click(StandInPlayer player, int slot, ClickType type) {
        return watch(player, () -> call(new InventoryClickEvent(player.getOpenInventory(), slot, type)));
    }

    /** Runs what the player does, settles, and returns the lines the player saw meanwhile. */
    public List<String> watch(StandInPlayer player, Runnable action) {
        int before = player.received().size();
        action.run();
        settle();
        List<String> seen = player.received();
        return List.copyOf(seen.subList(before, seen.size()));
    }

    /**
     * The player chats, as {@code @chat} does: AsyncPlayerChatEvent, then Paper's AsyncChatEvent
     * (cancelled already when the first was), off the main thread; then the clock settles.
     */
    public List<String> chat(StandInPlayer player, String text) {
        return watch(player, () -> {
            Thread chat = new Thread(() -> {
                AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, text,
                        new LinkedHashSet<>(server.getOnlinePlayers()));
                call(legacy);
                AsyncChatEvent paper = new AsyncChatEvent(true, player, Component.text(text));
                paper.setCancelled(legacy.isCancelled());
                call(paper);
            });
            chat.start();
            try {
                chat.join();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    /** A console command, as typed at the server console. */
    public void console(String line) {
        server.dispatch(server.getConsoleSender(), line);
        settle();
    }

    public void tick(int ticks) {
        server.tick(ticks);
    }

    /** Lets storage and other work handed to other threads finish, then runs the tasks it queued. */
    public void settle() {
        for (int round = 0; round < 5; round++) {
            server.tick(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Writes a file into the plugin's data folder (e.g. "koths/hill.yml"), as an admin edits one by hand. */
    public void write(String path, String text) {
        Path file = dataFolder().toPath().resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public File dataFolder() {
        return plugin.getDataFolder();
    }

    /** A file of the data folder as it stands on disk, where the plugin saved it. */
    public YamlConfiguration file(String path) {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), path));
    }

    /** An admin edits a file of the data folder by hand (one YAML path to a value); a reload reads it. */
    public void edit(String file, String path, Object value) {
        YamlConfiguration yaml = file(file);
        yaml.set(path, value);
        try {
            yaml.save(new File(dataFolder(), file));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Edits a file of the data folder (pairs of YAML path and value), then reloads as an admin does. */
    public void reload(String file, Object... pathsAndValues) {
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            edit(file, (String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        console("dorledex reload");
    }

    @Override
    public void close() {
        server.stop();
        Output.sink = line -> {};
    }

    /** Every line printed so far that contains the text. */
    public List<String> printed(String text) {
        return output.stream().filter(line -> line.contains(text)).toList();
    }
}
