package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Plane frames and parameter helpers.
 */
public class Util {
    /** {min, max} clamped to [0,1], in increasing order. */
    public static double[] clampTRange(double min, double max) {
        double a = Math.max(0, Math.min(1, min));
        double b = Math.max(0, Math.min(1, max));
        // Clamped, then ordered: (1.5, -0.2) gives {0, 1}, and (0.8, 0.3) gives {0.3, 0.8}.
        return new double[] { Math.min(a, b), Math.max(a, b) };
    }

    /**
     * Rigid transform taking local z=0 to the plane and local +z to its normal; local x is the world
     * x axis (y when the normal is close to x) made perpendicular to the normal; the local origin is
     * the plane point nearest the world origin.
     */
    public static Matrix4d getLocalToWorldXform(Plane3d plane) {
        Vector3d n = plane.getNormal();
        double len = n.length();
        // Normalized here because a plane built from raw coefficients may have a non-unit normal.
        n.scale(1 / len);
        // The seed axis must not be nearly parallel to n, or its perpendicular part below would be
        // close to zero.
        Vector3d u = Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
        Vector3d x = new Vector3d(n);
        // x = u - (u.n) n, the part of u perpendicular to n.
        x.scaleAdd(-u.dot(n), u);
        x.normalize();
        Vector3d y = new Vector3d();
        y.cross(n, x);
        // Signed offset of the plane from the world origin along n, so n*d is the plane point
        // nearest it.
        double d = -plane.w / len;
        return new Matrix4d(x.x, y.x, n.x, n.x * d, x.y, y.y, n.y, n.y * d, x.z, y.z, n.z, n.z * d, 0, 0, 0, 1);
    }

    /** Inverse of {@link #getLocalToWorldXform}. */
    public static Matrix4d getWorldToLocalXform(Plane3d plane) {
        Matrix4d m = getLocalToWorldXform(plane);
        m.invert();
        return m;
    }

    /** Plane of local z=0 under lw, normal lw*(0,0,1). */
    public static Plane3d getPlane(Matrix4d lw) {
        Vector3d n = new Vector3d(0, 0, 1);
        lw.transform(n);
        Point3d o = new Point3d();
        lw.transform(o);
        return new Plane3d(n, o);
    }
}
