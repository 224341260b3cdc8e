// Part of the host stand-in so that DorleDex runs here: block data as a material with its state text.
package standin;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * A block material with optional "[state=value]" text, written "minecraft:name[...]".
 */
public final class StandInBlockData implements BlockData {
    private final Material material;
    private final String states;

    public StandInBlockData(Material material) {
        this(material, "");
    }

    private StandInBlockData(Material material, String states) {
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        this.material = material;
        this.states = states;
    }

    /**
     * Reads "minecraft:stone", "stone" or "minecraft:oak_stairs[facing=east]".
     */
    public static BlockData parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("No block data given");
        }
        String trimmed = text.trim();
        int bracket = trimmed.indexOf('[');
        String name = bracket < 0 ? trimmed : trimmed.substring(0, bracket);
        String states = bracket < 0 ? "" : trimmed.substring(bracket);
        if (!states.isEmpty() && (!states.endsWith("]") || states.indexOf('[', 1) >= 0)) {
            throw new IllegalArgumentException("Malformed block data: " + text);
        }
        Material material = name.matches("(?i)(minecraft:)?[a-z0-9_]+") ? Material.matchMaterial(name) : null;
        if (material == null) {
            throw new IllegalArgumentException("Unknown block: " + text);
        }
        // The state text is kept as written, with no check of names or values, unlike Bukkit,
        // which rejects states the block lacks and fills in the rest. So getAsString shows only
        // the states that were given.
        return new StandInBlockData(material, states);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + states;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlockData that && material == that.material && states.equals(that.states);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + states.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
