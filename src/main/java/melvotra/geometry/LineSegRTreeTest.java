/*
 * A box test for spatial searches that asks whether the segment from p1 to p2 meets an
 * axis-aligned box. It clips the segment's parameter range against the box's slab on each axis in
 * turn. The answer is only ever OUTSIDE or INTERSECTS, never full containment.
 */
package melvotra.geometry;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * Tests boxes against the segment p1-p2 (slab test): INTERSECTS when the segment meets the box.
 */
public class LineSegRTreeTest implements ITest<AABox> {
    private final Point3d d_p1, d_p2;

    public LineSegRTreeTest(Point3d p1, Point3d p2) {
        d_p1 = p1;
        d_p2 = p2;
    }

    @Override
    public Containment test(AABox box) {
        double[] o = { d_p1.x, d_p1.y, d_p1.z };
        double[] d = { d_p2.x - d_p1.x, d_p2.y - d_p1.y, d_p2.z - d_p1.z };
        double[] lo = { box.getMinX(), box.getMinY(), box.getMinZ() };
        double[] hi = { box.getMaxX(), box.getMaxY(), box.getMaxZ() };
        // t0..t1 is the part of the segment still possibly inside the box, starting as the whole
        // segment [0,1].
        double t0 = 0, t1 = 1;
        for (int i = 0; i < 3; i++) {
            // A segment parallel to this axis is either inside the slab for every t or misses the
            // box entirely.
            if (d[i] == 0) {
                if (o[i] < lo[i] || o[i] > hi[i])
                    return Containment.OUTSIDE;
                continue;
            }
            // Example: with o=0, d=10 and slab [2,5], a=0.2 and b=0.5, so t0..t1 narrows to
            // [0.2,0.5]. A negative d swaps a and b, which is why min and max are taken.
            double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1)
                return Containment.OUTSIDE;
        }
        return Containment.INTERSECTS;
    }
}
