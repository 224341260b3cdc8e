// A stand-in of the AxoHologram plugin so that DorleDex runs here.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holograms in memory, printed as "hologram <name> <world> <x> <y> <z>: <line> | <line>" when
 * they appear or their lines change, and "hologram <name> deleted" when they go.
 */
public final class AxoHologramPlugin extends JavaPlugin {
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

    /** One hologram: where it stands and the lines it shows. */
    public record Hologram(Location location, List<String> lines) {
    }

    public void create(String name, Location location, List<String> lines) {
        show(name, new Hologram(location.clone(), List.copyOf(lines)));
    }

    /** An unknown name changes nothing. */
    public void update(String name, List<String> lines) {
        Hologram hologram = holograms.get(name);
        if (hologram != null && !hologram.lines().equals(lines)) {
            show(name, new Hologram(hologram.location(), List.copyOf(lines)));
        }
    }

    public void delete(String name) {
        if (holograms.remove(name) != null) {
            Output.line("hologram " + name + " deleted");
        }
    }

    public Hologram hologram(String name) {
        return holograms.get(name);
    }

    private void show(String name, Hologram hologram) {
        holograms.put(name, hologram);
        Output.line("hologram " + name + " " + Output.position(hologram.location()) + ": "
                + String.join(" | ", hologram.lines().stream().map(Output::plain).toList()));
    }
}
