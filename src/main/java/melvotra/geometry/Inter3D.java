package melvotra.geometry;

import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Line, segment, plane and polygon intersections and proximities.
 */
public final class Inter3D {
    /** Position of a point relative to a polygon. */
    public enum PointClassify {
        INSIDE, ON_BOUNDARY, OUTSIDE
    }

    private Inter3D() {
    }

    /** Squared distance from p to the infinite line o + t*dir. */
    public static double distSqToNearestPtOnLine(Point3d o, Vector3d dir, Point3d p) {
        return p.distanceSquared(Util3D.linePoint(o, dir, nearestTOnLine(o, dir, p)));
    }

    /** t of the point of line o + t*dir nearest p. */
    public static double nearestTOnLine(Point3d o, Vector3d dir, Point3d p) {
        return Util3D.tOnLine(o, dir, p);
    }

    /** t where the line o + t*dir meets the plane; NaN if parallel within tol. */
    public static double linePlaneIntersectionT(Point3d o, Vector3d dir, Plane3d pl, double tol) {
        double denom = pl.x * dir.x + pl.y * dir.y + pl.z * dir.z;
        // Plane z - 2 with o at the origin and dir (0,0,1) gives denom 1 and t 2; tol compares the
        // unscaled denom.
        return Math.abs(denom) <= tol ? Double.NaN : -pl.dot(o) / denom;
    }

    /** Sets out to where the line meets the plane Z = z; false if parallel within tol. */
    public static boolean lineZPlaneIntersection(Point3d out, Point3d o, Vector3d dir, double z, double tol) {
        if (Math.abs(dir.z) <= tol)
            return false;
        // out = o + s*dir with s = (z - o.z)/dir.z, e.g. o.z 5, dir.z -1, z 0 gives s 5; z is set
        // exactly against rounding.
        out.scaleAdd((z - o.z) / dir.z, dir, o);
        out.z = z;
        return true;
    }

    /** Point where segment ab crosses the plane (within tol), or null. */
    public static Point3d lineSegPlaneIntersection(Point3d a, Point3d b, Plane3d pl, double tol) {
        double da = pl.dot(a), db = pl.dot(b);
        // Equal distances mean parallel, including a segment lying in the plane, and would divide
        // 0 by 0.
        if ((da > tol && db > tol) || (da < -tol && db < -tol) || da == db)
            return null;
        // Handles ends both within tol on one side: da 1e-9, db 2e-9 give -1, clamped to a.
        double t = Math.max(0, Math.min(1, da / (da - db)));
        return Util3D.linesegPoint(a, b, t);
    }

    /** t where the line (unit dir) meets the face X = x within [minY,maxY]x[minZ,maxZ]; NaN if none. */
    public static double lineXFaceIsect(Point3d o, Vector3d dir, double minY, double maxY, double minZ,
            double maxZ, double x, double tol) {
        return faceIsect(o.x, dir.x, o.y, dir.y, o.z, dir.z, minY, maxY, minZ, maxZ, x, tol);
    }

    /** t where the line (unit dir) meets the face Y = y within [minX,maxX]x[minZ,maxZ]; NaN if none. */
    public static double lineYFaceIsect(Point3d o, Vector3d dir, double minX, double maxX, double minZ,
            double maxZ, double y, double tol) {
        return faceIsect(o.y, dir.y, o.x, dir.x, o.z, dir.z, minX, maxX, minZ, maxZ, y, tol);
    }

    /** t where the line (unit dir) meets the face Z = z within [minX,maxX]x[minY,maxY]; NaN if none. */
    public static double lineZFaceIsect(Point3d o, Vector3d dir, double minX, double maxX, double minY,
            double maxY, double z, double tol) {
        return faceIsect(o.z, dir.z, o.x, dir.x, o.y, dir.y, minX, maxX, minY, maxY, z, tol);
    }

    // axis a is the face normal, u and v span the face
    private static double faceIsect(double oa, double da, double ou, double du, double ov, double dv,
            double minU, double maxU, double minV, double maxV, double at, double tol) {
        // Parallel to the face within tol gives NaN; t may be negative, behind o.
        if (Math.abs(da) <= tol)
            return Double.NaN;
        double t = (at - oa) / da;
        double u = ou + t * du, v = ov + t * dv;
        // tol widens the face rectangle on every side.
        if (u < minU - tol || u > maxU + tol || v < minV - tol || v > maxV + tol)
            return Double.NaN;
        return t;
    }

    /**
     * Nearest points between the line lineOrig + t*lineDir and segment s0-s1; true (and the outputs set,
     * where not null) if the nearest point lies within the segment.
     */
    public static boolean lineLineSegProximity(Point3d outOnLine, Point3d outOnSeg, Point3d lineOrig,
            Vector3d lineDir, Point3d s0, Point3d s1) {
        double[] t = lineLineProximityT(lineOrig, lineDir, s0, Util3D.vector(s0, s1), 1e-12);
        // Parallel lines or a nearest point beyond s0 or s1 give false, and the outputs are left
        // unchanged.
        if (t == null || t[1] < 0 || t[1] > 1)
            return false;
        if (outOnLine != null)
            outOnLine.set(Util3D.linePoint(lineOrig, lineDir, t[0]));
        if (outOnSeg != null)
            outOnSeg.set(Util3D.linesegPoint(s0, s1, t[1]));
        return true;
    }

    /** [t1, t2] of the nearest points of lines p1 + t1*d1 and p2 + t2*d2; null if parallel (sin^2 <= tol). */
    public static double[] lineLineProximityT(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double tol) {
        Vector3d r = Util3D.vector(p2, p1);
        double a = d1.dot(d1), b = d1.dot(d2), c = d2.dot(d2), d = d1.dot(r), e = d2.dot(r);
        double denom = a * c - b * b;
        // denom equals a*c times sin^2 of the angle, so tol is a sin^2 threshold independent of
        // direction lengths; a zero-length direction gives 0.
        if (denom <= tol * a * c || denom == 0)
            return null;
        return new double[] { (b * e - c * d) / denom, (a * e - b * d) / denom };
    }

    /** [tA, tB] of the nearest points of segments a0-a1 and b0-b1, each in [0,1]; null if parallel or degenerate. */
    public static double[] getNearestTLinesegLineSeg(Point3d a0, Point3d a1, Point3d b0, Point3d b1, double tol) {
        Vector3d d1 = Util3D.vector(a0, a1), d2 = Util3D.vector(b0, b1), r = Util3D.vector(b0, a0);
        double a = d1.dot(d1), b = d1.dot(d2), e = d2.dot(d2), c = d1.dot(r), f = d2.dot(r);
        double denom = a * e - b * b;
        if (denom <= tol * a * e || denom == 0)
            return null;
        // s comes from the unclamped line solution, clamped, then t for that s; if t leaves [0,1]
        // it is clamped and s recomputed.
        double s = clamp01((b * f - c * e) / denom);
        double t = (b * s + f) / e;
        if (t < 0) {
            t = 0;
            s = clamp01(-c / a);
        } else if (t > 1) {
            t = 1;
            s = clamp01((b - c) / a);
        }
        return new double[] { s, t };
    }

    private static double clamp01(double t) {
        return Math.max(0, Math.min(1, t));
    }

    /** Point of segment ab nearest p. */
    public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
        // Handles a degenerate segment without projecting onto it; returns a copy of a.
        if (a.equals(b))
            return new Point3d(a);
        return Util3D.linesegPoint(a, b, clamp01(Util3D.tOnLineSeg(a, b, p)));
    }

    /** True if p (in the polygon's plane) is inside or on the boundary of the polygon verts. */
    public static boolean pointInPoly(double tol, Point3d p, Point3d... verts) {
        Plane3d plane = new Plane3d(true, verts);
        return plane.isValid() && classifySimplePolyPoint(tol, p, plane, new Point3d[][] { verts }) != PointClassify.OUTSIDE;
    }

    /** Classifies p (in the polygon's plane) against the convex polygon verts (either winding). */
    public static PointClassify classifyConvexPolyPoint(double tol, Point3d p, Point3d... verts) {
        // Normal from the vertices, so s is positive inside for either winding; a degenerate
        // polygon gives null and OUTSIDE.
        Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(verts), true);
        if (n == null)
            return PointClassify.OUTSIDE;
        boolean onEdge = false;
        for (int i = 0; i < verts.length; i++) {
            Point3d a = verts[i], b = verts[(i + 1) % verts.length];
            Vector3d e = Util3D.vector(a, b);
            double len = e.length();
            if (len == 0)
                continue;
            // With n (0,0,1), square edge (0,0)-(1,0) and p (0.5,0.2), s is 0.2.
            double s = Util3D.cross(e, Util3D.vector(a, p)).dot(n) / len; // distance inside edge ab
            if (s < -tol)
                return PointClassify.OUTSIDE;
            // Near an edge marks the boundary, but a later edge can still return OUTSIDE.
            if (s <= tol)
                onEdge = true;
        }
        return onEdge ? PointClassify.ON_BOUNDARY : PointClassify.INSIDE;
    }

    /**
     * Classifies p (in the plane) against the polygon bounded by loops (outer boundary and holes),
     * by the even-odd rule in the plane's frame.
     */
    public static PointClassify classifySimplePolyPoint(double tol, Point3d p, Plane3d plane, Point3d[][] loops) {
        Matrix4d wl = Util.getWorldToLocalXform(plane);
        Point3d q = Util3D.xform(wl, p);
        boolean inside = false;
        for (Point3d[] loop : loops) {
            for (int i = 0, n = loop.length; i < n; i++) {
                Point3d a = Util3D.xform(wl, loop[i]), b = Util3D.xform(wl, loop[(i + 1) % n]);
                // Flattened to q's height so the boundary distance is measured within the plane
                // only.
                a.z = b.z = q.z;
                if (nearestPointOnLineSeg(a, b, q).distance(q) <= tol)
                    return PointClassify.ON_BOUNDARY;
                // All loops share one crossing count, so a point in a hole toggles back to
                // OUTSIDE; horizontal edges never reach the division.
                if ((a.y > q.y) != (b.y > q.y) && q.x < a.x + (q.y - a.y) * (b.x - a.x) / (b.y - a.y))
                    inside = !inside;
            }
        }
        return inside ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }
}
