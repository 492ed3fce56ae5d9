package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Barycentric interpolation of values given at the corners of a triangle.
 */
public class TriInterpolator3d {
    private final Point3d d_p1;
    private final Vector3d d_e1, d_e2, d_n;
    private final double d_nn;

    public TriInterpolator3d(Point3d p1, Point3d p2, Point3d p3) {
        d_p1 = p1;
        d_e1 = Util3D.vector(p1, p2);
        d_e2 = Util3D.vector(p1, p3);
        d_n = Util3D.cross(d_e1, d_e2);
        // Squared length of twice the area; collinear or coincident corners give 0 and non-finite
        // weights in interpolate.
        d_nn = d_n.lengthSquared();
    }

    /** Value at target (projected onto the triangle's plane) from the corner values v1, v2, v3. */
    public double interpolate(Point3d target, double v1, double v2, double v3) {
        Vector3d d = Util3D.vector(d_p1, target);
        // Signed sub-area over full area; the dot with d_n drops the off-plane part of target.
        double w2 = Util3D.cross(d, d_e2).dot(d_n) / d_nn;
        double w3 = Util3D.cross(d_e1, d).dot(d_n) / d_nn;
        // Weights sum to 1; outside the triangle some turn negative and the value extrapolates.
        return (1 - w2 - w3) * v1 + w2 * v2 + w3 * v3;
    }
}
