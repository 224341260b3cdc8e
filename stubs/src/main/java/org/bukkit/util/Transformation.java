// A stand-in of org.bukkit.util.Transformation so that DorleDex runs here.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * How a display entity is moved, turned and scaled.
 */
public final class Transformation {
    private final Vector3f translation;
    private final AxisAngle4f leftRotation;
    private final Vector3f scale;
    private final AxisAngle4f rightRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new AxisAngle4f(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new AxisAngle4f(rightRotation);
    }

    public Vector3f getTranslation() {
        return new Vector3f(translation);
    }

    /**
     * Returns an AxisAngle4f here, where Bukkit's Transformation keeps and returns rotations as
     * Quaternionf.
     */
    public AxisAngle4f getLeftRotation() {
        return new AxisAngle4f(leftRotation);
    }

    public Vector3f getScale() {
        return new Vector3f(scale);
    }

    public AxisAngle4f getRightRotation() {
        return new AxisAngle4f(rightRotation);
    }

    @Override
    public String toString() {
        // Leaves out both rotations, which Bukkit's toString also prints.
        return "Transformation[translation=" + translation + ", scale=" + scale + "]";
    }
}
