package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * General box given by 8 corners (e.g. a perspective pick frustum), in {@link AABox#getVerts}
 * order: face 0-1-2-3 (like mmm, Mmm, MMm, mMm), then the opposite face 4-5-6-7 (mmM, MmM, MMM, mMM).
 */
public class Box3d {
    private static final int[][] FACES = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 }, { 1, 2, 6, 5 },
            { 2, 3, 7, 6 }, { 3, 0, 4, 7 } };

    private final Point3d[] d_corners;

    public Box3d(Point3d... corners) {
        // Checked only when assertions are enabled.
        assert corners.length == 8;
        d_corners = corners;
    }

    /** The 6 face planes, normals pointing away from the centre; degenerate faces are left out. */
    public ConvexHull toConvexHull() {
        Point3d center = new Point3d();
        for (Point3d p : d_corners)
            center.add(p);
        // Centroid of the corners; lies inside a convex box and decides which way each normal
        // points.
        center.scale(1.0 / 8);
        List<Plane3d> planes = new ArrayList<>();
        for (int[] f : FACES) {
            List<Point3d> pts = Arrays.asList(d_corners[f[0]], d_corners[f[1]], d_corners[f[2]], d_corners[f[3]]);
            Vector3d n = Util3D.simplePolygonNormal(pts, true, 1e-12);
            if (n == null)
                continue;
            Plane3d pl = new Plane3d(n, pts.get(0));
            // Flipped so the centre is on the negative side, as ConvexHull's dot(p) <= 0 inside
            // rule needs, whatever the face winding.
            if (pl.dot(center) > 0)
                pl.negateEq();
            planes.add(pl);
        }
        return new ConvexHull(planes.toArray(new Plane3d[0]));
    }
}
