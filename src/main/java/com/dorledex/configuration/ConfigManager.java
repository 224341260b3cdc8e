/*
 * Copies the plugin's bundled YAML files into its data folder when they are absent and caches each
 * loaded file by resource path. Each load fills in keys the bundled copy has and the file lacks,
 * and first swaps a few known older values for the current bundled ones. A file is rewritten only
 * when that changed something and the file parsed without error. initialize must run first. reload
 * then rebuilds the whole cache and swaps it in at once, while get loads any other path on demand
 * and save, saveKoths or saveYaml write changes back.
 */
package com.dorledex.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    /**
     * Paths use '/' as in the jar. file converts them to the platform separator, so
     * "koths/example.yml" becomes example.yml inside a koths subfolder.
     */
    private static final List<String> DEFAULT_RESOURCES = List.of(
            "config.yml",
            "database.yml",
            "koths.yml",
            "koths/example.yml",
            "rewards.yml",
            "webhooks.yml",
            "languages/en_US.yml",
            "languages/es_ES.yml",
            "languages/ru_RU.yml",
            "menus/main-menu.yml",
            "menus/language-menu.yml",
            "menus/active-koths.yml",
            "menus/koth-list.yml",
            "menus/koth-details.yml",
            "menus/player-stats.yml",
            "menus/leaderboard.yml",
            "menus/admin-menu.yml",
            "menus/admin-koth-list.yml",
            "menus/admin-koth-editor.yml",
            "menus/koth-capture-editor.yml",
            "menus/koth-rewards-editor.yml",
            "menus/rewards-editor.yml",
            "menus/reward-editor.yml",
            "menus/reward-items-editor.yml",
            "menus/koth-run-list.yml",
            "menus/koth-run-actions.yml",
            "menus/deathmatch-editor.yml",
            "menus/schedule-editor.yml",
            "menus/schedule-entry-editor.yml",
            "menus/koth-difficulty-editor.yml",
            "menus/difficulty-editor.yml",
            "menus/wave-mobs-global.yml",
            "menus/wave-mobs-koth.yml",
            "menus/confirm-menu.yml",
            "menus/koth-panel.yml",
            "menus/koth-barriers.yml",
            "menus/koth-mob-spawns.yml",
            "menus/koth-rewards-winner.yml",
            "menus/koth-rewards-participation.yml",
            "menus/koth-capture.yml"
    );

    private final JavaPlugin plugin;
    /**
     * reload replaces this map as a whole rather than clearing and refilling it, so a reader sees
     * either the old or the new complete map. Paths cached by get that are not listed in
     * DEFAULT_RESOURCES last only until the next reload.
     */
    private volatile Map<String, FileConfiguration> configurations = new ConcurrentHashMap<>();

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        // A failure here is only logged, and startup goes on.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder: " + plugin.getDataFolder());
        }
        for (String resource : DEFAULT_RESOURCES) {
            saveResourceIfMissing(resource);
        }
        reload();
    }

    public void reload() {
        Map<String, FileConfiguration> loaded = new ConcurrentHashMap<>();
        for (String resource : DEFAULT_RESOURCES) {
            // This repeats the copy step from initialize, so a file deleted since startup is
            // restored from the jar before it is loaded again.
            saveResourceIfMissing(resource);
            loaded.put(resource, load(resource));
        }
        this.configurations = loaded;
    }

    public FileConfiguration config() {
        return get("config.yml");
    }

    public FileConfiguration database() {
        return get("database.yml");
    }

    public FileConfiguration koths() {
        return get("koths.yml");
    }

    public FileConfiguration rewards() {
        return get("rewards.yml");
    }

    public FileConfiguration webhooks() {
        return get("webhooks.yml");
    }

    /**
     * Listed paths come from the cache that reload built. Any other path is loaded on first
     * request and reused. The returned object is shared, so edits made on it are what save later
     * writes.
     */
    public FileConfiguration get(String resourcePath) {
        return configurations.computeIfAbsent(resourcePath, this::load);
    }

    public File file(String resourcePath) {
        return new File(plugin.getDataFolder(), resourcePath.replace('/', File.separatorChar));
    }

    public Logger logger() {
        return plugin.getLogger();
    }

    /**
     * Writes the cached object, so changes must be made on the instance that get returns. An
     * IOException is logged at SEVERE and not rethrown, so the caller gets no sign of failure.
     */
    public void save(String resourcePath) {
        FileConfiguration configuration = get(resourcePath);
        File file = file(resourcePath);
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + resourcePath, exception);
        }
    }

    /**
     * Unlike save, a failure surfaces as IllegalStateException, and the write goes through
     * saveYaml instead of directly onto koths.yml.
     */
    public void saveKoths() {
        try {
            saveYaml(koths(), file("koths.yml"));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save koths.yml", exception);
        }
    }

    public static void saveYaml(FileConfiguration yaml, File file) throws IOException {
        Path destination = file.toPath().toAbsolutePath();
        // The temporary file sits in the destination's own folder, so the move stays on one
        // filesystem. If writing it fails, the existing file is left as it was.
        Path temporary = Files.createTempFile(destination.getParent(), ".dorledex-", ".tmp");
        try {
            yaml.save(temporary.toFile());
            // With an atomic replace, readers of the target see either the old content or the
            // complete new content.
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists and this call does
            // nothing. After a failed write or move it removes the leftover.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Starts from the file on disk, or from an empty configuration if the file is absent. It then
     * adds missing bundled keys, applies the legacy replacements, and attaches the bundled copy as
     * defaults. A path with no bundled resource is returned exactly as read.
     */
    private FileConfiguration load(String resourcePath) {
        File file = file(resourcePath);
        YamlConfiguration configuration = new YamlConfiguration();
        boolean readable = true;
        try {
            if (file.exists()) {
                configuration.load(file);
            }
        } catch (IOException | InvalidConfigurationException exception) {
            // A file that cannot be read or parsed is never written over, so the user's edits
            // stay to be mended; the bundled values stand in for it until then.
            readable = false;
            plugin.getLogger().log(Level.SEVERE, "Could not load " + resourcePath, exception);
        }
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(stream, StandardCharsets.UTF_8));
                boolean changed = mergeMissingDefaults(configuration, defaults);
                // |= does not short-circuit, so the migration still runs when the merge has
                // already reported a change.
                changed |= migrateLegacyDefaults(resourcePath, configuration, defaults);
                // The bundled copy stays as a fallback for reads, and copyDefaults makes later
                // saves write out defaults too.
                configuration.setDefaults(defaults);
                configuration.options().copyDefaults(true);
                // The changed check keeps a file that already has every key from being rewritten
                // on each reload. An absent file leaves readable true, so it can be created here.
                if (changed && readable) {
                    configuration.save(file);
                }
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not load defaults for " + resourcePath, exception);
        }
        return configuration;
    }

    /**
     * Walks every nested key of the bundled copy and copies only the leaf values the file lacks.
     * Sections are skipped because setting a leaf creates its parent sections. Passing true to
     * contains ignores attached defaults, and existing values are never overwritten. Example: file
     * {a: 1}, bundle {a: 2, b.c: 3} adds b.c=3, keeps a=1, and returns true.
     */
    private boolean mergeMissingDefaults(YamlConfiguration configuration, YamlConfiguration defaults) {
        boolean changed = false;
        for (String key : defaults.getKeys(true)) {
            if (!defaults.isConfigurationSection(key) && !configuration.contains(key, true)) {
                configuration.set(key, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Replaces known legacy values with the current defaults.
     * Values that differ from the known legacy ones are left untouched.
     */
    private boolean migrateLegacyDefaults(String resourcePath, YamlConfiguration configuration,
                                          YamlConfiguration defaults) {
        // In both difficulty menus, any key ending in .permission, at any depth, that still holds
        // the old permission string gets the bundled value.
        if (resourcePath.equals("menus/difficulty-editor.yml")
                || resourcePath.equals("menus/koth-difficulty-editor.yml")) {
            boolean changed = false;
            for (String key : defaults.getKeys(true)) {
                if (key.endsWith(".permission")) {
                    changed |= replaceIfCurrent(configuration, defaults, key,
                            "dorledex.admin.edit.koths");
                }
            }
            return changed;
        }
        if ("config.yml".equals(resourcePath)) {
            boolean changed = false;
            changed |= replaceIfCurrent(configuration, defaults,
                    "placeholders.inactive-value", "Inactive");
            changed |= replaceIfCurrent(configuration, defaults,
                    "placeholders.no-player-value", "None");
            changed |= replaceIfCurrent(configuration, defaults,
                    "bossbar.visibility", "ALL");
            return changed;
        }
        // Only these three groups have migrations; every other path returns false.
        if (!resourcePath.startsWith("languages/")) return false;

        boolean changed = false;
        // Each message has one old value per locale, chosen by path. Any other file under
        // languages/ gets null from the map, which replaceIfCurrent skips.
        changed |= replaceIfCurrent(configuration, defaults, "messages.menu.edit-positions", Map.of(
                "languages/es_ES.yml",
                "<yellow><bold>!</bold> <gray>Usa <white>/dorledex setpos1 <id><gray>, <white>/dorledex setpos2 <id><gray> o <white>/dorledex wand <id><gray>.",
                "languages/en_US.yml",
                "<yellow><bold>!</bold> <gray>Use <white>/dorledex setpos1 <id><gray>, <white>/dorledex setpos2 <id><gray> or <white>/dorledex wand <id><gray>.",
                "languages/ru_RU.yml",
                "<yellow><bold>!</bold> <gray>Используйте <white>/dorledex setpos1 <id><gray>, <white>/dorledex setpos2 <id><gray> или <white>/dorledex wand <id><gray>."
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.wand.name", Map.of(
                "languages/es_ES.yml",
                "<gradient:#FF1744:#9C27B0><bold>Varita DorleDex</bold></gradient> <gray>(<koth_id>)",
                "languages/en_US.yml",
                "<gradient:#FF1744:#9C27B0><bold>DorleDex Wand</bold></gradient> <gray>(<koth_id>)",
                "languages/ru_RU.yml",
                "<gradient:#FF1744:#9C27B0><bold>DorleDex Wand</bold></gradient> <gray>(<koth_id>)"
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.wand.lore-left", Map.of(
                "languages/es_ES.yml", "<gray>Clic izquierdo: posición 1.",
                "languages/en_US.yml", "<gray>Left click: position 1.",
                "languages/ru_RU.yml", "<gray>ЛКМ: позиция 1."
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.wand.lore-right", Map.of(
                "languages/es_ES.yml", "<gray>Clic derecho: posición 2.",
                "languages/en_US.yml", "<gray>Right click: position 2.",
                "languages/ru_RU.yml", "<gray>ПКМ: позиция 2."
        ).get(resourcePath));
        changed |= replaceIfCurrent(configuration, defaults, "messages.wand.given", Map.of(
                "languages/es_ES.yml",
                "<green>Recibiste la varita para <white><koth_id><green>.",
                "languages/en_US.yml",
                "<green>You received the wand for <white><koth_id><green>.",
                "languages/ru_RU.yml",
                "<green>Вы получили инструмент для <white><koth_id><green>."
        ).get(resourcePath));
        return changed;
    }

    /**
     * Only an exact string match is replaced, so a value the user edited stays as it is. Example:
     * placeholders.inactive-value equal to "Inactive" takes the bundled value and the method
     * returns true.
     */
    private boolean replaceIfCurrent(YamlConfiguration configuration, YamlConfiguration defaults,
                                     String key, String legacyValue) {
        if (legacyValue == null || !legacyValue.equals(configuration.getString(key))) return false;
        configuration.set(key, defaults.get(key));
        return true;
    }

    /**
     * Creates missing parent folders first, for example menus for "menus/main-menu.yml".
     * saveResource runs only when the file is absent, and with replace set to false.
     */
    private void saveResourceIfMissing(String resourcePath) {
        File file = file(resourcePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            plugin.getLogger().warning("Could not create folder: " + parent);
        }
        if (!file.exists()) {
            plugin.saveResource(resourcePath, false);
        }
    }
}
