package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * Axis-aligned bounding box. Empty when min > max; infinite bounds are allowed.
 * Every point overload goes through {@link #addPoint} and every merge through {@link #add(AABox)},
 * so subclasses can intercept them.
 */
public class AABox implements ISearchVol {
    /**
     * Invariant: empty when any min exceeds its max; reset uses +/- infinity so the first point
     * sets both bounds of each axis.
     */
    private double minX, minY, minZ, maxX, maxY, maxZ;

    /** Empty box. */
    public AABox() {
        reset();
    }

    public AABox(AABox b) {
        this(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /**
     * With exactly two points this constructor wins over the varargs one, so they are taken as min
     * and max as given, not as their bounding box.
     */
    public AABox(Point3d min, Point3d max) {
        this(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    /** Smallest box holding the points. */
    public AABox(Point3d... pts) {
        reset();
        // Uses grow rather than addPoint, so an overriding addPoint is not called during
        // construction; no points leaves the box empty.
        for (Point3d p : pts)
            grow(p.x, p.y, p.z, p.x, p.y, p.z);
    }

    public AABox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** Back to empty. */
    public void reset() {
        minX = minY = minZ = Double.POSITIVE_INFINITY;
        maxX = maxY = maxZ = Double.NEGATIVE_INFINITY;
    }

    private boolean isEmpty() {
        return minX > maxX || minY > maxY || minZ > maxZ;
    }

    public void add(Point3d... pts) {
        for (Point3d p : pts)
            addPoint(p.x, p.y, p.z);
    }

    public void addPoint(double x, double y, double z) {
        grow(x, y, z, x, y, z);
    }

    public void add(AABox b) {
        // Skips a box empty on any axis, even if its other axes hold valid bounds.
        if (!b.isEmpty())
            grow(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    public void add(ISearchVol sv) {
        // Any ISearchVol that is not an AABox throws ClassCastException.
        add((AABox) sv);
    }

    private void grow(double x0, double y0, double z0, double x1, double y1, double z1) {
        minX = Math.min(minX, x0);
        minY = Math.min(minY, y0);
        minZ = Math.min(minZ, z0);
        maxX = Math.max(maxX, x1);
        maxY = Math.max(maxY, y1);
        maxZ = Math.max(maxZ, z1);
    }

    public Point3d getMin() {
        return new Point3d(minX, minY, minZ);
    }

    public Point3d getMax() {
        return new Point3d(maxX, maxY, maxZ);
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

    // corners: lower case = min, upper case = max, in x,y,z order
    public Point3d mmm() {
        return new Point3d(minX, minY, minZ);
    }

    public Point3d Mmm() {
        return new Point3d(maxX, minY, minZ);
    }

    public Point3d MMm() {
        return new Point3d(maxX, maxY, minZ);
    }

    public Point3d mMm() {
        return new Point3d(minX, maxY, minZ);
    }

    public Point3d mmM() {
        return new Point3d(minX, minY, maxZ);
    }

    public Point3d MmM() {
        return new Point3d(maxX, minY, maxZ);
    }

    public Point3d MMM() {
        return new Point3d(maxX, maxY, maxZ);
    }

    public Point3d mMM() {
        return new Point3d(minX, maxY, maxZ);
    }

    /**
     * The 8 corners as new points: bottom (min z) face counter-clockwise from mmm, then the top face.
     * When topFirst is set the top face comes first.
     */
    public Point3d[] getVerts(boolean topFirst) {
        Point3d[] bottom = { mmm(), Mmm(), MMm(), mMm() };
        Point3d[] top = { mmM(), MmM(), MMM(), mMM() };
        Point3d[] out = new Point3d[8];
        System.arraycopy(topFirst ? top : bottom, 0, out, 0, 4);
        System.arraycopy(topFirst ? bottom : top, 0, out, 4, 4);
        return out;
    }

    /** New box bounding the 8 transformed corners (zero matrix entries skipped, so infinite sides give no NaN). */
    public AABox transform(Matrix4d m) {
        // Otherwise the infinite bounds of an empty box would be multiplied into the result.
        if (isEmpty())
            return new AABox();
        double[] lo = { minX, minY, minZ }, hi = { maxX, maxY, maxZ }, a = new double[3], b = new double[3];
        for (int i = 0; i < 3; i++) {
            // a collects the minimum and b the maximum, both from the translation column; a
            // negative entry swaps lo and hi, e.g. x' = -x maps [1,2] to [-2,-1].
            a[i] = b[i] = m.getElement(i, 3);
            for (int j = 0; j < 3; j++) {
                double e = m.getElement(i, j);
                if (e > 0) {
                    a[i] += e * lo[j];
                    b[i] += e * hi[j];
                } else if (e < 0) {
                    a[i] += e * hi[j];
                    b[i] += e * lo[j];
                }
            }
        }
        return new AABox(a[0], a[1], a[2], b[0], b[1], b[2]);
    }

    public void transformEq(Matrix4d m) {
        AABox b = transform(m);
        minX = b.minX;
        minY = b.minY;
        minZ = b.minZ;
        maxX = b.maxX;
        maxY = b.maxY;
        maxZ = b.maxZ;
    }

    /**
     * New box in which every side shorter than eps is widened to minSize about its centre
     * (an empty box becomes a minSize cube about the origin).
     */
    public AABox ensureValidSize(double minSize, double eps) {
        if (isEmpty())
            return new AABox(-minSize / 2, -minSize / 2, -minSize / 2, minSize / 2, minSize / 2, minSize / 2);
        double[] lo = { minX, minY, minZ };
        double[] hi = { maxX, maxY, maxZ };
        for (int i = 0; i < 3; i++) {
            // Example: side [3,3] with minSize 2 becomes [2,4]; an infinite side has infinite
            // length and is kept.
            if (hi[i] - lo[i] < eps) {
                double c = (lo[i] + hi[i]) / 2;
                lo[i] = c - minSize / 2;
                hi[i] = c + minSize / 2;
            }
        }
        return new AABox(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
    }

    @Override
    public String toString() {
        return "AABox[(" + minX + ", " + minY + ", " + minZ + ") - (" + maxX + ", " + maxY + ", " + maxZ + ")]";
    }
}
