package com.dorledex;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.plugin.Plugin;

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

    public DorleDexServer(Path folder) {
        server = StandInServer.start(folder.toFile());
        plugin = server.loadPlugin(new File("target/classes"));
    }

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = server.join(name, op);
        settle();
        return player;
    }

    /** The player types a command line (without the slash); returns what the player saw meanwhile. */
    public List<String> as(StandInPlayer player, String line) {
        int before = player.received().size();
        server.playerCommand(player, line);
        settle();
        List<String> seen = player.received();
        return List.copyOf(seen.subList(before, seen.size()));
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

    public File dataFolder() {
        return plugin.getDataFolder();
    }

    @Override
    public void close() {
        server.stop();
    }
}
