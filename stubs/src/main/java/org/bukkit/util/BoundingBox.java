// A stand-in of org.bukkit.util.BoundingBox so that DorleDex runs here.
package org.bukkit.util;

/**
 * An axis-aligned box. It contains its minimum faces but not its maximum ones, so boxes that
 * touch do not overlap.
 */
public class BoundingBox {
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    /**
     * The corners may come in any order.
     */
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    /**
     * The first point of the box on the ray from start along direction within maxDistance, or
     * null when the ray misses it. A start inside the box hits at the start.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        if (maxDistance < 0D) {
            throw new IllegalArgumentException("maxDistance is negative");
        }
        double length = direction.length();
        if (length == 0D) {
            throw new IllegalArgumentException("direction has no length");
        }
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] step = {direction.getX() / length, direction.getY() / length, direction.getZ() / length};
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        double near = Double.NEGATIVE_INFINITY;
        double far = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            if (step[axis] == 0D) {
                // Parallel to this pair of faces: the ray is between them or never meets the box.
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / step[axis];
            double t2 = (max[axis] - origin[axis]) / step[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        if (near > far || far < 0D) {
            return null;
        }
        double hit = Math.max(near, 0D);
        if (hit > maxDistance) {
            return null;
        }
        return new RayTraceResult(new Vector(origin[0] + step[0] * hit, origin[1] + step[1] * hit,
                origin[2] + step[2] * hit));
    }

    @Override
    public String toString() {
        return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]";
    }
}
