// Part of the host stand-in so that DorleDex runs here: what every display entity keeps.
package standin;

import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * How a display entity is shown: transformation, glow colour, brightness, view range, billboard.
 */
public abstract class StandInDisplay extends StandInEntity implements Display {
    private volatile Transformation transformation = new Transformation(new Vector3f(), new AxisAngle4f(),
            new Vector3f(1F, 1F, 1F), new AxisAngle4f());
    private volatile Color glowColorOverride;
    private volatile Brightness brightness;
    private volatile float viewRange = 1F;
    private volatile Billboard billboard = Billboard.FIXED;

    StandInDisplay(String kind, Location location) {
        super(UUID.randomUUID(), kind, location, 0D, 0D);
    }

    @Override
    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        // Takes any value, null included, unlike Bukkit, which rejects a null transformation;
        // setBillboard likewise takes null here.
        this.transformation = transformation;
    }

    @Override
    public Color getGlowColorOverride() {
        return glowColorOverride;
    }

    @Override
    public void setGlowColorOverride(Color color) {
        this.glowColorOverride = color;
    }

    @Override
    public Brightness getBrightness() {
        return brightness;
    }

    @Override
    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    @Override
    public float getViewRange() {
        return viewRange;
    }

    @Override
    public void setViewRange(float range) {
        this.viewRange = range;
    }

    @Override
    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }
}
