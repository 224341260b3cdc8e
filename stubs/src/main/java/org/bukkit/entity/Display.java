// A stand-in of org.bukkit.entity.Display so that DorleDex runs here.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

/**
 * An entity that only shows something, scaled and moved by a transformation.
 */
public interface Display extends Entity {

    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    Color getGlowColorOverride();

    void setGlowColorOverride(Color color);

    Brightness getBrightness();

    void setBrightness(Brightness brightness);

    float getViewRange();

    void setViewRange(float range);

    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    /**
     * Which axes turn to face the viewer.
     */
    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    /**
     * Fixed light levels, 0 to 15.
     */
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("Light levels go from 0 to 15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }
    }
}
