// Part of the host stand-in so that DorleDex runs here: the meta of leather armour.
package standin;

import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/**
 * Item meta with a dye colour; undyed leather has its brown default.
 */
final class StandInLeatherArmorMeta extends StandInItemMeta implements LeatherArmorMeta {
    private static final Color DEFAULT_LEATHER = Color.fromRGB(0xA06540);

    private Color color;

    @Override
    public Color getColor() {
        return color == null ? DEFAULT_LEATHER : color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && color == null;
    }

    @Override
    public String describe() {
        return super.describe() + (color == null ? "" : " colour=" + color);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(color, ((StandInLeatherArmorMeta) other).color);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(color);
    }
}
