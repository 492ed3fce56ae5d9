package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;

/**
 * Convex volume: the intersection of the half-spaces plane.dot(p) <= 0 (normals point out).
 * No planes accepts everything.
 */
public class ConvexHull {
    private final Plane3d[] d_planes;
    private final boolean d_none;

    public ConvexHull(Plane3d... planes) {
        this(false, planes);
    }

    private ConvexHull(boolean none, Plane3d[] planes) {
        d_none = none;
        d_planes = planes;
    }

    public Plane3d[] getPlanes() {
        return d_planes;
    }

    public boolean acceptsAll() {
        // A hull made from no planes contains every point and every box.
        return !d_none && d_planes.length == 0;
    }

    public boolean acceptsNone() {
        return d_none;
    }

    public boolean contains(Point3d p) {
        return contains(p, 0.0);
    }

    public boolean contains(Point3d p, double tol) {
        if (d_none)
            return false;
        // A positive tol accepts points up to tol outside a plane.
        for (Plane3d pl : d_planes)
            if (pl.dot(p) > tol)
                return false;
        return true;
    }

    public Containment test(AABox box) {
        return test(box, 0.0);
    }

    /** INSIDE if the whole box is in, OUTSIDE if it is wholly outside some plane, else INTERSECTS. */
    public Containment test(AABox box, double tol) {
        if (d_none)
            return Containment.OUTSIDE;
        Containment out = Containment.INSIDE;
        for (Plane3d pl : d_planes) {
            // nearest and farthest box corner along the normal (zero components skipped: boxes may be infinite)
            double near = pl.w, far = pl.w;
            double[] n = { pl.x, pl.y, pl.z };
            double[] lo = { box.getMinX(), box.getMinY(), box.getMinZ() };
            double[] hi = { box.getMaxX(), box.getMaxY(), box.getMaxZ() };
            for (int i = 0; i < 3; i++) {
                if (n[i] > 0) {
                    near += n[i] * lo[i];
                    far += n[i] * hi[i];
                } else if (n[i] < 0) {
                    near += n[i] * hi[i];
                    far += n[i] * lo[i];
                }
            }
            // Outside one plane means outside the hull, even if an earlier plane gave INTERSECTS.
            if (near > tol)
                return Containment.OUTSIDE;
            if (far > tol)
                out = Containment.INTERSECTS;
        }
        return out;
    }

    /** True if some part of segment ab lies inside. */
    public boolean intersectsLineSeg(Point3d a, Point3d b, double tol) {
        if (d_none)
            return false;
        double t0 = 0, t1 = 1;
        for (Plane3d pl : d_planes) {
            // Clips the segment to each half-space: t0 is the latest entry, t1 the earliest exit;
            // da 2 and db -2 enter at t 0.5.
            double da = pl.dot(a) - tol, db = pl.dot(b) - tol;
            if (da > 0 && db > 0)
                return false;
            if (da > 0)
                t0 = Math.max(t0, da / (da - db));
            else if (db > 0)
                t1 = Math.min(t1, da / (da - db));
            if (t0 > t1)
                return false;
        }
        return true;
    }

    /**
     * True if the convex polygon verts (lying in plane) meets the hull: the polygon is clipped by
     * each half-space and something must remain.
     */
    public boolean intersectsConvexPoly(double tol, Plane3d plane, Point3d... verts) {
        if (d_none || !plane.isValid())
            return false;
        List<Point3d> poly = new ArrayList<>(Arrays.asList(verts));
        for (Plane3d pl : d_planes) {
            List<Point3d> clipped = new ArrayList<>();
            // Sutherland-Hodgman clipping: dp 1 and dq -3 put the new vertex at t 0.25 from p.
            for (int i = 0, n = poly.size(); i < n; i++) {
                Point3d p = poly.get(i), q = poly.get((i + 1) % n);
                double dp = pl.dot(p) - tol, dq = pl.dot(q) - tol;
                if (dp <= 0)
                    clipped.add(p);
                if ((dp <= 0) != (dq <= 0))
                    clipped.add(Util3D.linesegPoint(p, q, dp / (dp - dq)));
            }
            if (clipped.isEmpty())
                return false;
            poly = clipped;
        }
        return !poly.isEmpty();
    }

    /** This hull moved by m. */
    public ConvexHull transform(Matrix4d m) {
        Plane3d[] planes = new Plane3d[d_planes.length];
        for (int i = 0; i < planes.length; i++)
            planes[i] = d_planes[i].transformBy(m);
        // Keeps d_none, so a hull rejecting everything stays so.
        return new ConvexHull(d_none, planes);
    }

    /** Intersection of both hulls; with dropDuplicates a plane already present is not added again. */
    public ConvexHull intersect(ConvexHull other, boolean dropDuplicates) {
        // Only planes of other are checked, by Plane3d.equals; duplicates already in this hull
        // stay.
        List<Plane3d> planes = new ArrayList<>(Arrays.asList(d_planes));
        for (Plane3d p : other.d_planes)
            if (!dropDuplicates || !planes.contains(p))
                planes.add(p);
        return new ConvexHull(d_none || other.d_none, planes.toArray(new Plane3d[0]));
    }
}
