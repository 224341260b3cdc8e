// A stand-in of org.bukkit.util.RayTraceResult so that DorleDex runs here.
package org.bukkit.util;

/**
 * Where a ray first hit something.
 */
public final class RayTraceResult {
    private final Vector hitPosition;

    public RayTraceResult(Vector hitPosition) {
        this.hitPosition = hitPosition.clone();
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }
}
