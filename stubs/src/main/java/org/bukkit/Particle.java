// A stand-in of org.bukkit.Particle so that DorleDex runs here.
package org.bukkit;

/**
 * The particles the plugin draws.
 */
public enum Particle {
    DUST,
    FLAME,
    ENCHANTED_HIT;

    /**
     * Colour and size of a DUST particle.
     */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
