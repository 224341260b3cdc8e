package com.dorledex.hologram;

import com.dorledex.configuration.ConfigManager;
import com.dorledex.hook.AxoHologramHook;
import com.dorledex.language.TextService;
import com.dorledex.model.Koth;
import com.dorledex.model.WorldPosition;
import com.dorledex.placeholder.PlaceholderContext;
import com.dorledex.scheduler.PluginScheduler;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One floating text per KOTH. Its position and lines are kept in holograms.yml under the KOTH id,
 * so a moved hologram stays where it was put. It is drawn through AxoHologram when that plugin is
 * hooked, and through the server's own text displays otherwise.
 */
public final class HologramService {
    private static final String FILE = "holograms.yml";
    private static final List<String> DEFAULT_LINES = List.of(
            "<gradient:#FF1744:#9C27B0><bold>KOTH</bold></gradient> <white><koth_name>",
            "<white>Estado: <status>",
            "<white>Dominador: <green><capture_player>",
            "<white>Progreso: <yellow><capture_progress>/<capture_required>",
            "<white>Tiempo restante: <aqua><remaining_time>"
    );

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final TextService textService;
    private final PluginScheduler scheduler;
    private final AxoHologramHook axoHologramHook;
    /**
     * Where each shown hologram stands, by KOTH id. Every change to it is scheduled on that
     * location, so the tasks of one hologram run in order on the thread that owns it.
     */
    private final Map<String, Location> shown = new ConcurrentHashMap<>();
    /**
     * Written and read only inside the tasks scheduled on the hologram's location.
     */
    private final Map<String, TextDisplay> displays = new ConcurrentHashMap<>();

    public HologramService(JavaPlugin plugin, ConfigManager configManager, TextService textService,
                           PluginScheduler scheduler, AxoHologramHook axoHologramHook) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.textService = textService;
        this.scheduler = scheduler;
        this.axoHologramHook = axoHologramHook;
    }

    /**
     * Holograms of KOTHs that no longer exist are hidden. The shown ones are drawn again from the
     * settings as they are now.
     */
    public void reload(Collection<Koth> koths) {
        Set<String> ids = koths.stream().map(Koth::id).collect(Collectors.toSet());
        List.copyOf(shown.keySet()).stream().filter(id -> !ids.contains(id)).forEach(this::hide);
        koths.forEach(this::reload);
    }

    public void reload(Koth koth) {
        if (shown.containsKey(koth.id())) show(koth);
    }

    /**
     * Hiding first means a repeated show replaces the hologram instead of adding a second one.
     * Nothing is shown when holograms are off or the KOTH has neither a saved position nor a
     * center in a loaded world.
     */
    public void show(Koth koth) {
        remove(koth);
        Location location = location(koth);
        if (location == null || !configManager.config().getBoolean("hologram.enabled", true)) return;
        shown.put(koth.id(), location);
        List<String> lines = lines(koth);
        scheduler.runAtLocation(location, () -> {
            try {
                if (axoHologram()) {
                    axoHologramHook.create(name(koth.id()), location, lines);
                    return;
                }
                displays.put(koth.id(), location.getWorld().spawn(location, TextDisplay.class, display -> {
                    display.setText(String.join("\n", lines));
                    display.setBillboard(Display.Billboard.CENTER);
                    display.setPersistent(false);
                }));
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not show the hologram of KOTH " + koth.id(), exception);
            }
        });
    }

    public void remove(Koth koth) {
        hide(koth.id());
    }

    /**
     * Runs every capture tick. Only a shown hologram is redrawn, so a tick after stop shows
     * nothing again.
     */
    public void update(Koth koth) {
        Location location = shown.get(koth.id());
        if (location == null) return;
        List<String> lines = lines(koth);
        scheduler.runAtLocation(location, () -> {
            if (axoHologram()) axoHologramHook.update(name(koth.id()), lines);
            TextDisplay display = displays.get(koth.id());
            if (display != null) display.setText(String.join("\n", lines));
        });
    }

    /**
     * Creates the settings first when they are missing, so a moved hologram keeps its lines.
     */
    public void move(Koth koth, Location location) {
        ensureConfig(koth);
        WorldPosition.from(location).write(holograms().getConfigurationSection(koth.id()).createSection("location"));
        configManager.save(FILE);
        reload(koth);
    }

    /**
     * Writes the default position (above the center) and the default lines of config.yml only
     * when the KOTH has no settings yet, so edits are never overwritten.
     */
    public void ensureConfig(Koth koth) {
        if (holograms().isConfigurationSection(koth.id())) return;
        Location location = location(koth);
        ConfigurationSection section = holograms().createSection(koth.id());
        if (location != null) WorldPosition.from(location).write(section.createSection("location"));
        section.set("lines", defaultLines());
        configManager.save(FILE);
    }

    /**
     * KOTH ids are stored in lower case, while the id comes here as typed.
     */
    public void deleteConfig(String kothId) {
        String id = kothId.toLowerCase(Locale.ROOT);
        hide(id);
        holograms().set(id, null);
        configManager.save(FILE);
    }

    /**
     * Scheduled tasks no longer run once the plugin is disabling, so everything is removed here
     * directly.
     */
    public void shutdown() {
        for (String id : List.copyOf(shown.keySet())) {
            if (axoHologram()) axoHologramHook.delete(name(id));
        }
        shown.clear();
        for (TextDisplay display : List.copyOf(displays.values())) {
            try {
                display.remove();
            } catch (RuntimeException ignored) {
                // Removal failures during shutdown are ignored.
            }
        }
        displays.clear();
    }

    private void hide(String id) {
        Location location = shown.remove(id);
        if (location == null) return;
        scheduler.runAtLocation(location, () -> {
            if (axoHologram()) axoHologramHook.delete(name(id));
            TextDisplay display = displays.remove(id);
            if (display != null) display.remove();
        });
    }

    private Location location(Koth koth) {
        WorldPosition saved = WorldPosition.fromSection(holograms().getConfigurationSection(koth.id() + ".location"));
        if (saved != null) return saved.toLocation();
        // Without a saved position the hologram floats above the KOTH's center.
        Location center = koth.center() == null ? null : koth.center().toLocation();
        return center == null ? null : center.add(0, configManager.config().getDouble("hologram.height-offset", 3.0D), 0);
    }

    /**
     * Resolved on the calling thread, with the KOTH's placeholders and the default language, into
     * section-sign text that both display paths take.
     */
    private List<String> lines(Koth koth) {
        List<String> lines = holograms().getStringList(koth.id() + ".lines");
        return textService.components(null, lines.isEmpty() ? defaultLines() : lines, PlaceholderContext.of(koth))
                .stream().map(TextService::legacy).toList();
    }

    private List<String> defaultLines() {
        List<String> lines = configManager.config().getStringList("hologram.lines");
        return lines.isEmpty() ? DEFAULT_LINES : lines;
    }

    private boolean axoHologram() {
        return axoHologramHook != null && axoHologramHook.isEnabled();
    }

    private static String name(String kothId) {
        return "dorledex_" + kothId;
    }

    private FileConfiguration holograms() {
        return configManager.get(FILE);
    }
}
