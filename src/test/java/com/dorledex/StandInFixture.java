package com.dorledex;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.language.LanguageService;
import com.dorledex.language.TextService;
import com.dorledex.placeholder.PlaceholderService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * A stand-in server in the test's folder with a bare plugin named DorleDex, which bundles nothing,
 * so each test writes only the files its rule reads. Tests tick the server by hand.
 */
public final class StandInFixture implements AutoCloseable {
    public final StandInServer server;
    public final JavaPlugin plugin;
    public final ConfigManager config;

    public StandInFixture(Path folder, Map<String, String> files) throws IOException {
        server = StandInServer.start(folder.toFile());
        plugin = server.addPlugin("DorleDex", "test", () -> new JavaPlugin() {});
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = plugin.getDataFolder().toPath().resolve(file.getKey());
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
        config = new ConfigManager(plugin);
    }

    public TextService textService() {
        return new TextService(new LanguageService(config), new PlaceholderService(config));
    }

    @Override
    public void close() {
        server.stop();
    }
}
