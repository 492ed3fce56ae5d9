package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.nativebuffered.View;
import melvotra.util.theMath;
import melvotra.util.theUtil;

/**
 * 3D Utilities.
 */
public class Util3D {
    public static final int X_AXIS = 0, Y_AXIS = 1, Z_AXIS = 2;

    /**
     * These are shared mutable objects. Treat them as read-only, since a change would be seen by
     * every user.
     */
    public static final Tuple3d TUP3D_ZERO = new Point3d(0, 0, 0);
    public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
    public static final Vector3d VEC3D_XNEG = new Vector3d(-1, 0, 0);
    public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
    public static final Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
    public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
    public static final Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);

    public static final Point3d PNT3D_XPOS = new Point3d(1, 0, 0);
    public static final Point3d PNT3D_XNEG = new Point3d(-1, 0, 0);
    public static final Point3d PNT3D_YPOS = new Point3d(0, 1, 0);
    public static final Point3d PNT3D_YNEG = new Point3d(0, -1, 0);
    public static final Point3d PNT3D_ZPOS = new Point3d(0, 0, 1);
    public static final Point3d PNT3D_ZNEG = new Point3d(0, 0, -1);

    public static final Vector3d VEC_ZERO = new Vector3d(0, 0, 0);
    public static final Point3d PNT_ZERO = new Point3d(0, 0, 0);

    /**
     * Interpolates value within a triangle using barycentric coordinates of 3 points.
     *
     * @param p1 Point 1
     * @param p2 Point 2
     * @param p3 Point 3
     * @param p1v Value of point 1
     * @param p2v Value of point 2
     * @param p3v Value of point 3
     * @param targ Target point
     * @return Interpolated value.
     */
    public static double interpolateTriValues(Point3d p1, Point3d p2, Point3d p3, double p1v, double p2v,
                                              double p3v, Point3d targ) {
        return new TriInterpolator3d(p1, p2, p3).interpolate(targ, p1v, p2v, p3v);
    }

    /**
     * Creates a plane from a normal vector and a point on the plane.
     */
    public static Plane3d getPlane(Vector3d norm, Point3d pntOnPlane) {
        // w = -n·p makes n·p + w zero for the given point. For normal (0,0,1) through (0,0,5), w
        // is -5 and distance gives 2 for (0,0,7). Distances are true lengths only for a unit
        // normal.
        double w = -(norm.x * pntOnPlane.x + norm.y * pntOnPlane.y + norm.z * pntOnPlane.z);
        return new Plane3d(norm.x, norm.y, norm.z, w);
    }

    /**
     * Creates a plane through p1 whose normal points toward p2.
     */
    public static Plane3d getPlane(Point3d p1, Point3d p2) {
        // p1 and p2 must differ. The normal is normalized so distance gives real lengths.
        Vector3d v = vector(p1, p2);
        v.normalize();
        return getPlane(v, p1);
    }

    /**
     * Gets the signed distance between a coordinate and a plane.
     */
    public static double distance(Point3d p, Plane3d pl) {
        return p.x * pl.x + p.y * pl.y + p.z * pl.z + pl.w;
    }

    /**
     * Tests if a point lies on a plane.
     */
    public static boolean pointOnPlane(Point3d p, Plane3d pl, double tolerance) {
        return Math.abs(p.x * pl.x + p.y * pl.y + p.z * pl.z + pl.w) <= tolerance;
    }

    /**
     * Tests if a point lies behind a plane.
     */
    public static boolean isPointBehindPlane(Point3d p, Point3d pointOnPlane, Vector3d planeNormal) {
        double w = -(planeNormal.x * pointOnPlane.x + planeNormal.y * pointOnPlane.y
                + planeNormal.z * pointOnPlane.z);
        // Strictly negative, so a point on the plane is not behind it.
        return planeNormal.x * p.x + planeNormal.y * p.y + planeNormal.z * p.z + w < 0;
    }

    /**
     * Returns the axis closest to v or its opposite. Sign is ignored, so (-1, 0, 0) gives X_AXIS.
     * Ties prefer Y over X and X or Y over Z, so (1, 1, 0) gives Y_AXIS.
     */
    public static int getClosestAxis(Vector3d v) {
        Vector3d v2 = new Vector3d();
        v2.normalize(v);
        double xErr = v2.dot(VEC3D_XPOS);
        double yErr = v2.dot(VEC3D_YPOS);
        double zErr = v2.dot(VEC3D_ZPOS);
        xErr = Math.abs(Math.abs(xErr) - 1);
        yErr = Math.abs(Math.abs(yErr) - 1);
        zErr = Math.abs(Math.abs(zErr) - 1);
        int retDir = xErr < yErr ? X_AXIS : Y_AXIS;
        double leastErr = Math.min(xErr, yErr);
        retDir = zErr < leastErr ? Z_AXIS : retDir;
        return retDir;
    }

    /**
     * Null entries are allowed; the collection overload skips them.
     */
    public static Point3d getClosestPoint(View view, Point3d origin, double screenMaxPixDist,
                                          Point3d... points) {
        return getClosestPoint(view, origin, screenMaxPixDist, Arrays.asList(points));
    }

    /**
     * Gets the closest point to another point based on screen coordinates.
     */
    public static Point3d getClosestPoint(View view, Point3d origin, double screenMaxPixDist,
                                          Collection<Point3d> points) {
        // Only screen x and y are compared; depth is ignored.
        Point3d screenCoord = view.worldToScreen(origin);
        // Squared once so the loop avoids square roots. A point exactly at the limit still
        // qualifies.
        screenMaxPixDist *= screenMaxPixDist;
        double closestDist = screenMaxPixDist;
        Point3d bestPnt = null;
        for (Point3d pnt : points) {
            if (pnt == null) {
                continue;
            }
            Point3d pntOnScreen = view.worldToScreen(pnt);
            double xDif = pntOnScreen.x - screenCoord.x;
            double yDif = pntOnScreen.y - screenCoord.y;
            double len = xDif * xDif + yDif * yDif;
            // A later point at an equal distance replaces an earlier one. Returns null when
            // nothing lies within the limit.
            if (len <= closestDist) {
                closestDist = len;
                bestPnt = pnt;
            }
        }
        return bestPnt;
    }

    /**
     * Tests if double is <= another.
     */
    private static boolean lEqual(double a, double b, double epsilon) {
        // True when a is at most b + epsilon.
        return (a - b) <= epsilon;
    }

    /**
     * Tests if double is >= another.
     */
    private static boolean gEqual(double a, double b, double epsilon) {
        // True when a is at least b - epsilon.
        return (a - b) >= -epsilon;
    }

    /**
     * Returns the shortest arc Quaternion between two vectors.
     */
    public static Quat4d shortestArc(Vector3d v1, Vector3d v2, Vector3d fallback, double epsilon) {
        Quat4d q = new Quat4d();
        Vector3d n1 = new Vector3d();
        n1.normalize(v1);
        Vector3d n2 = new Vector3d();
        n2.normalize(v2);
        double dot = n1.dot(n2);
        // For nearly opposite vectors any axis perpendicular to v1 works, so fallback supplies it
        // and the result is a half turn with w = 0. It maps v1 onto v2 only if fallback is
        // perpendicular to v1. This branch also keeps s below away from zero.
        if (lEqual(dot, -1.0, epsilon)) {
            Vector3d ortho = new Vector3d();
            ortho.normalize(fallback);
            q.set(ortho.x, ortho.y, ortho.z, 0.0);
        } else if (gEqual(dot, 1.0, epsilon)) {
            q.set(0.0, 0.0, 0.0, 1.0);
        } else {
            Vector3d cross = new Vector3d();
            cross.cross(n1, n2);
            // s = 2cos(θ/2) and |cross| = sinθ, so cross / s has length sin(θ/2) and w = cos(θ/2):
            // a unit quaternion turning by θ about the cross. For v1 = X and v2 = Y: s = √2 and q
            // = (0, 0, 0.7071, 0.7071), a 90° turn about Z.
            double s = Math.sqrt((1.0 + dot) * 2.0);
            double invs = 1.0 / s;
            q.set(cross.x * invs, cross.y * invs, cross.z * invs, s * 0.5);
        }
        return q;
    }

    /**
     * Returns the shortest arc Quaternion between two normalized vectors.
     */
    public static Quat4d shortestArcN(Vector3d n1, Vector3d n2, Vector3d fallback, double epsilon) {
        Quat4d q;
        // dot is a cosine only when n1 and n2 are already unit length; fallback is also used as
        // given.
        double dot = n1.dot(n2);
        if (theUtil.le(dot, -1.0, epsilon)) {
            q = new Quat4d(fallback.x, fallback.y, fallback.z, 0.0);
        } else if (theUtil.ge(dot, 1.0, epsilon)) {
            q = new Quat4d(0.0, 0.0, 0.0, 1.0);
        } else {
            Vector3d cross = cross(n1, n2);
            double s = Math.sqrt((1.0 + dot) * 2.0);
            double invs = 1.0 / s;
            q = new Quat4d(cross.x * invs, cross.y * invs, cross.z * invs, s * 0.5);
        }
        return q;
    }

    /**
     * Return the rotation angle from a quaternion.
     */
    public static double getRotation(Quat4d q) {
        return getRotation(q, null);
    }

    /**
     * Return the rotation angle from a quaternion.
     */
    public static double getRotation(Quat4d q, Vector3d axisVect) {
        // q.w is cos(θ/2), so acos gives half the angle in 0..π, doubled on return to 0..2π. q
        // must be a unit quaternion; a |w| above 1 makes acos return NaN.
        double angle = Math.acos(q.w);
        if (axisVect != null) {
            // sin(θ/2) is zero when w is ±1, so the axis is meaningful only for a nonzero
            // rotation.
            double scale = 1 / Math.sin(angle);
            axisVect.set(q.x * scale, q.y * scale, q.z * scale);
        }
        return angle * 2.0;
    }

    /**
     * Gets the vector between two points.
     */
    public static Vector3d vector(Point3d p1, Point3d p2) {
        return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
    }

    /**
     * Returns a normalized vector between two points.
     */
    public static Vector3d vectorN(Point3d p1, Point3d p2) {
        Vector3d v = vector(p1, p2);
        v.normalize();
        return v;
    }

    /**
     * Returns a normalized vector with the same direction as another.
     */
    public static Vector3d normalize(Vector3d v) {
        // A zero vector makes invLength infinite and every component NaN.
        double invLength = 1.0 / Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        return new Vector3d(v.x * invLength, v.y * invLength, v.z * invLength);
    }

    /**
     * Gets cross product of two vectors.
     */
    public static Vector3d cross(Vector3d a, Vector3d b) {
        Vector3d x = new Vector3d();
        x.cross(a, b);
        return x;
    }

    /**
     * Normalizes a vector with an epsilon check.
     *
     * @return Original length.
     */
    public static double safeNormalize(Vector3d v, double epsilon) {
        // For a near-zero length, v is left untouched and 0 is returned; shortestArcAA relies on
        // this to detect parallel input.
        double lenSq = v.lengthSquared();
        if (theUtil.eq0(lenSq, epsilon)) {
            return 0.0;
        }
        double len = Math.sqrt(lenSq);
        v.scale(1.0 / len);
        return len;
    }

    /**
     * Gets dot product of two 3d coordinates.
     */
    public static double dot(Tuple3d a, Tuple3d b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /**
     * Adds two vectors and returns a new vector related to the sum.
     */
    public static Vector3d add(Vector3d v, Tuple3d t) {
        return new Vector3d(v.x + t.x, v.y + t.y, v.z + t.z);
    }

    /**
     * Adds two points and returns a new point related to the sum.
     */
    public static Point3d add(Point3d p, Tuple3d t) {
        return new Point3d(p.x + t.x, p.y + t.y, p.z + t.z);
    }

    /**
     * Subtracts two vectors and returns a new vector related to the difference.
     */
    public static Vector3d sub(Vector3d v, Tuple3d t) {
        return new Vector3d(v.x - t.x, v.y - t.y, v.z - t.z);
    }

    /**
     * Subtracts two points and returns a new point related to the difference.
     */
    public static Point3d sub(Point3d p, Tuple3d t) {
        return new Point3d(p.x - t.x, p.y - t.y, p.z - t.z);
    }

    /**
     * Scales a vector and returns a new vector related to the result.
     */
    public static Vector3d scale(Vector3d v, double s) {
        return new Vector3d(v.x * s, v.y * s, v.z * s);
    }

    /**
     * Gets the mid-point between two points.
     */
    public static Point3d getMidPoint(Point3d p1, Point3d p2) {
        return new Point3d((p1.x + p2.x) * 0.5D, (p1.y + p2.y) * 0.5D, (p1.z + p2.z) * 0.5D);
    }

    /**
     * Negates a vector and returns a new negated vector.
     */
    public static Vector3d negate(Vector3d v) {
        return new Vector3d(-v.x, -v.y, -v.z);
    }

    /**
     * Negates a vector and returns the same vector.
     */
    public static Vector3d negateEq(Vector3d v) {
        // Changes v itself, unlike negate.
        v.negate();
        return v;
    }

    /**
     * Gets angle between a plane and a vector.
     */
    public static double angleWithPlane(Plane3d plane, Vector3d v, double epsilon) {
        Vector3d normal = plane.getNormal();
        Vector3d cross = cross(v, normal);
        // The squared cross length is compared with epsilon squared, so epsilon applies to the
        // cross product length.
        if (theUtil.eq0(cross.dot(cross), epsilon * epsilon)) {
            return Math.PI / 2; // normal is parallel with vector
        }
        // normal × (v × normal) is v projected onto the plane, scaled by the squared normal
        // length, so the angle lies in 0..π/2.
        cross.cross(normal, cross);
        return cross.angle(v);
    }

    /**
     * Tests if a vector is parallel with a plane.
     */
    public static boolean areParallel(Plane3d plane, Vector3d v, double epsilon) {
        // A vector is parallel to a plane when it is perpendicular to the plane's normal.
        return arePerpendicular(plane.getNormal(), v, epsilon);
    }

    /**
     * Tests if two planes are parallel (or antiparallel).
     */
    public static boolean areParallel(Plane3d plane1, Plane3d plane2, double epsilon) {
        return areParallel(plane1.getNormal(), plane2.getNormal(), epsilon);
    }

    /**
     * Tests if a ray lies in a plane.
     */
    public static boolean lineInPlane(Plane3d plane, Point3d pnt, Vector3d dir, double epsilon) {
        if (Math.abs(plane.dot(pnt)) > epsilon) {
            return false;
        }
        return areParallel(plane, dir, epsilon);
    }

    /**
     * Tests if a line segment lies in a plane.
     */
    public static boolean linesegInPlane(Plane3d plane, Point3d p1, Point3d p2, double epsilon) {
        return Math.abs(plane.dot(p1)) <= epsilon && Math.abs(plane.dot(p2)) <= epsilon;
    }

    /**
     * Gets a point on a line segment from t value. Should range 0-1.
     */
    public static Point3d linesegPoint(Point3d p, Point3d q, double t) {
        // A t of exactly 1 returns a copy of q, since p + (q - p) * 1 can differ from q by
        // rounding. Values outside 0..1 extrapolate.
        if (t == 1.0) {
            return new Point3d(q);
        } else {
            return new Point3d(p.x + (q.x - p.x) * t, p.y + (q.y - p.y) * t, p.z + (q.z - p.z) * t);
        }
    }

    /**
     * Gets a point on a line from t value.
     */
    public static Point3d linePoint(Point3d p, Vector3d dir, double t) {
        return new Point3d(p.x + dir.x * t, p.y + dir.y * t, p.z + dir.z * t);
    }

    /**
     * Gets a point on a line from t value and puts it in result.
     */
    public static Point3d linePoint(Point3d p, Vector3d dir, double t, Point3d result) {
        result.set(p.x + dir.x * t, p.y + dir.y * t, p.z + dir.z * t);
        return result;
    }

    /**
     * Gets dot product between two directions or NaN when one direction is
     * inconsistent. If one or both vectors are extremely short then the result
     * is NaN (since direction would be approx random).
     */
    private static double dirDotTest(Vector3d a, Vector3d b, double epsilon) {
        double lenSqA = a.lengthSquared();
        // epsilon is compared with the squared length, so the length threshold is its square root:
        // an epsilon of 1e-6 rejects vectors shorter than 1e-3.
        if (lenSqA <= epsilon) {
            return Double.NaN;
        }
        double lenSqB = b.lengthSquared();
        if (lenSqB <= epsilon) {
            return Double.NaN;
        }
        return scale(a, 1. / Math.sqrt(lenSqA)).dot(scale(b, 1. / Math.sqrt(lenSqB)));
    }

    /**
     * Gets dot product between two directions or NaN when one direction is
     * inconsistent. If one or both vectors have zero length then the result
     * is NaN.
     */
    private static double dirDotTest(Vector3d a, Vector3d b) {
        double lenSqA = a.lengthSquared();
        // Only exactly zero lengths are rejected here, unlike the epsilon overload.
        if (lenSqA == 0.0) {
            return Double.NaN;
        }
        double lenSqB = b.lengthSquared();
        if (lenSqB == 0.0) {
            return Double.NaN;
        }
        double invLengthA = 1.0 / Math.sqrt(lenSqA);
        double invLengthB = 1.0 / Math.sqrt(lenSqB);
        return a.x * invLengthA * b.x * invLengthB + a.y * invLengthA * b.y * invLengthB
                + a.z * invLengthA * b.z * invLengthB;
    }

    /**
     * Tests if two lines are parallel with precision testing.
     */
    public static boolean areParallel(Vector3d l1, Vector3d l2, double epsilon) {
        // A NaN dot from a too-short vector counts as parallel; testParallel treats the same case
        // as false.
        double dot = dirDotTest(l1, l2, epsilon);
        return Double.isNaN(dot) || Math.abs(Math.abs(dot) - 1.0) <= epsilon;
    }

    /**
     * Tests if two vectors are parallel with precision testing.
     *
     * @return false if vectors are not parallel OR if one or both vectors have
     * zero length.
     */
    public static boolean testParallel(Vector3d l1, Vector3d l2, double epsilon) {
        double dot = dirDotTest(l1, l2);
        return !Double.isNaN(dot) && Math.abs(Math.abs(dot) - 1.0) <= epsilon;
    }

    /**
     * Tests if two lines are perpendicular with precision testing.
     */
    public static boolean arePerpendicular(Vector3d l1, Vector3d l2, double epsilon) {
        double dot = dirDotTest(l1, l2, epsilon);
        // A too-short vector counts as perpendicular, so a zero vector always passes.
        return Double.isNaN(dot) || Math.abs(dot) <= epsilon;
    }

    /**
     * Tests if two lines are perpendicular with precision testing.
     *
     * @return false if lines are not perpendicular OR if one line has zero
     * length.
     */
    public static boolean testPerpendicular(Vector3d l1, Vector3d l2, double epsilon) {
        double dot = dirDotTest(l1, l2);
        return !Double.isNaN(dot) && Math.abs(dot) <= epsilon;
    }

    /**
     * Determines if 2 coordinates define the same line even if they lie
     * different places along the line.
     */
    public static boolean areAligned(Point3d p1, Vector3d dir1, Point3d p2, Vector3d dir2,
                                     double epsilon) {
        // If p1 and p2 coincide or lie very close, the offset is too short and counts as parallel,
        // so the lines are reported aligned.
        return areParallel(dir1, dir2, epsilon) && areParallel(dir1, vector(p1, p2), epsilon);
    }

    /**
     * Tests if two lines lie on the same line.
     */
    public static boolean testAligned(Point3d p1, Vector3d dir1, Point3d p2, Vector3d dir2,
                                      double epsilon, double distEPS) {
        return testParallel(dir1, dir2, epsilon)
                && Inter3D.distSqToNearestPtOnLine(p1, dir1, p2) <= distEPS;
    }

    /**
     * Tests if directional vector A points in same direction as B.
     */
    public static boolean pointSameDir(Vector3d dirA, Vector3d dirB, double epsilon) {
        double dot = dirDotTest(dirA, dirB, epsilon);
        // Opposite directions give a dot of -1 and fail, while a too-short vector passes.
        return Double.isNaN(dot) || Math.abs(dot - 1.0) <= epsilon;
    }

    /**
     * Tests if directional vector A points in same direction as B.
     */
    public static boolean testSameDir(Vector3d dirA, Vector3d dirB, double epsilon) {
        double dot = dirDotTest(dirA, dirB);
        return !Double.isNaN(dot) && Math.abs(dot - 1.0) <= epsilon;
    }

    /**
     * Rotates a vector around an axis.
     */
    public static Vector3d rotate(Vector3d src, Vector3d axis, double angleRad) {
        AxisAngle4d a = new AxisAngle4d(axis, angleRad);
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setRotation(a);
        Vector3d v = new Vector3d(src);
        m.transform(v);
        return v;
    }

    /**
     * Tests if a vector is a zero vector.
     */
    public static boolean isVecZero(Vector3d v) {
        // epsilonEquals allows 1e-9 on each coordinate, not on the length.
        return v.epsilonEquals(VEC_ZERO, 1.0e-9);
    }

    /**
     * Get a's t value on line p1-p2.
     */
    public static double tOnLineSeg(Point3d p1, Point3d p2, Point3d a) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dz = p2.z - p1.z;
        double tNumer = dx * (a.x - p1.x) + dy * (a.y - p1.y) + dz * (a.z - p1.z);
        double tDenom = dx * dx + dy * dy + dz * dz;
        // Not clamped to 0..1, and a zero-length segment gives 0/0, which is NaN. Example: p1
        // (0,0,0), p2 (2,0,0), a (1,5,0) gives 0.5.
        return tNumer / tDenom;
    }

    /**
     * Get the t value of A on line.
     */
    public static double tOnLine(Point3d lineOrigin, Vector3d lineVec, Point3d a) {
        double dx = a.x - lineOrigin.x;
        double dy = a.y - lineOrigin.y;
        double dz = a.z - lineOrigin.z;
        double tNumer = lineVec.x * dx + lineVec.y * dy + lineVec.z * dz;
        // t is in units of lineVec, so linePoint(lineOrigin, lineVec, t) is the nearest point on
        // the line.
        return tNumer / lineVec.lengthSquared();
    }

    /**
     * Rounds a point to required decimal point.
     */
    public static Point3d round(Point3d v, int decimalPlace) {
        return new Point3d(theMath.round(v.x, decimalPlace), theMath.round(v.y, decimalPlace), theMath.round(v.z,
                decimalPlace));
    }

    /**
     * Rounds a number to required mround value.
     */
    public static Point3d round(Point3d v, double mround) {
        return new Point3d(theMath.round(v.x, mround), theMath.round(v.y, mround), theMath.round(v.z, mround));
    }

    /**
     * Gets the angle in radians between two lines.
     */
    public static double lineAngle(Vector3d l1, Vector3d l2) {
        double angle = l1.angle(l2);
        assert angle >= 0.0;
        // Lines have no direction, so angles over π/2 fold back into 0..π/2.
        return (angle > Math.PI / 2) ? Math.PI - angle : angle;
    }

    /**
     * Gets the angle in radians between two vectors and a plane (defined by its
     * normal). If the angle turn of a-to-b (cross(a,b)) has a negative direction
     * relative to the specified planeNormal, then a negative angle is returned
     * (using the right-hand rule with planeNormal).
     */
    public static double angle(Vector3d a, Vector3d b, Vector3d planeNormal) {
        double angle = a.angle(b);
        Vector3d crossAB = cross(a, b);
        // A cross product perpendicular to planeNormal, including parallel a and b, gives the
        // positive sign.
        return ((crossAB.dot(planeNormal) >= 0.0) ? angle : -angle);
    }

    /**
     * Same as {@link #angle} but returns an angle in the range 0 to 2PI instead
     * of a negative angle.
     */
    public static double angle0To2PI(Vector3d a, Vector3d b, Vector3d planeNormal) {
        if (a.equals(b)) {
            return 0.0;
        }
        double angle = a.angle(b);
        Vector3d crossAB = cross(a, b);
        // Example: a = X, b = Y, planeNormal = -Z. The cross is +Z, so the result is 2π - π/2 =
        // 3π/2.
        return ((crossAB.dot(planeNormal) >= 0.0) ? angle : 2.0 * Math.PI - angle);
    }

    /**
     * Converts a 3D point into a 2D point losing the Z coordinate.
     */
    public static Point2d to2d(Point3d point) {
        return new Point2d(point.x, point.y);
    }

    /**
     * Copies a 2D vector.
     */
    public static Vector2d to2d(Vector2d vect) {
        return new Vector2d(vect.x, vect.y);
    }

    public static Point2d xform2d(Matrix4d xform, Point3d pnt) {
        return xform2d(xform, pnt, false);
    }

    public static Point2d xform2d(Matrix4d xform, Point3d pnt, boolean normalize) {
        pnt = xform(xform, pnt, normalize);
        return new Point2d(pnt.x, pnt.y);
    }

    public static Point3d xform(Matrix4d xform, Point3d pnt) {
        return xform(xform, pnt, false);
    }

    public static Point3d xform(Matrix4d xform, Point3d pnt, boolean normalize) {
        // Copied so the caller's point is left unchanged; xformEq is the in-place variant.
        pnt = new Point3d(pnt);
        if (normalize) {
            normalizedXform(xform, pnt);
        } else {
            xform.transform(pnt);
        }
        return pnt;
    }

    public static Point3d xformEq(Matrix4d xform, Point3d pnt) {
        return xformEq(xform, pnt, false);
    }

    public static Point3d xformEq(Matrix4d xform, Point3d pnt, boolean normalize) {
        if (normalize) {
            normalizedXform(xform, pnt);
        } else {
            xform.transform(pnt);
        }
        return pnt;
    }

    /**
     * Matrix4d.transform on a Vector3d ignores the translation column.
     */
    public static Vector3d xform(Matrix4d xform, Vector3d pnt) {
        pnt = new Vector3d(pnt);
        xform.transform(pnt);
        return pnt;
    }

    /**
     * Applies the bottom row as well and divides by the resulting w, writing into point.
     */
    public static void normalizedXform(Matrix4d xform, Point3d point) {
        double x = (xform.m00 * point.x + xform.m01 * point.y + xform.m02 * point.z + xform.m03);
        double y = (xform.m10 * point.x + xform.m11 * point.y + xform.m12 * point.z + xform.m13);
        double z = (xform.m20 * point.x + xform.m21 * point.y + xform.m22 * point.z + xform.m23);
        double w = (xform.m30 * point.x + xform.m31 * point.y + xform.m32 * point.z + xform.m33);
        // A w of zero yields infinite or NaN coordinates.
        w = 1.0 / w;
        point.x = x * w;
        point.y = y * w;
        point.z = z * w;
    }

    /**
     * Creates a random component in [-1, 1).
     */
    private static double randomVecComp(Random random) {
        return random.nextDouble() * 2.0 - 1.0;
    }

    /**
     * Creates a unit vector at a random angle from x,y,z components in [-1, 1).
     */
    public static Vector3d newRandomVector(Random random) {
        // Normalizing a point drawn from the cube favours directions toward its corners, so
        // directions are not uniform over the sphere.
        Vector3d v = new Vector3d(randomVecComp(random), randomVecComp(random), randomVecComp(random));
        v.normalize();
        return v;
    }

    /**
     * Compute area of a simple polygon, so only a boundary. reverseSign
     * can be null.
     *
     * @return Area or zero if points are coincident or if points are exactly
     * linear (or if not enough points exist).
     */
    public static double simplePolygonArea(List<Point3d> points, boolean rightHandRule, Vector3d reverseSign) {
        Vector3d cross = simplePolygonCross(points);
        if (cross == null) {
            return 0.0;
        }
        double area = 0.5 * cross.length();
        // With no reverseSign the area is never negative. Otherwise it is positive when the cross
        // points along reverseSign for the right-hand rule, or against it for the left-hand rule.
        // A cross perpendicular to reverseSign gives positive under the right-hand rule and
        // negative under the left.
        if (reverseSign == null) {
            // do nothing:
        } else if (rightHandRule && cross.dot(reverseSign) < 0.0) {
            area = -area;
        } else if (!rightHandRule && cross.dot(reverseSign) >= 0.0) {
            area = -area;
        }
        return area;
    }

    /**
     * Compute area of a simple polygon, so only a boundary. If positive/negative
     * sign of the returned value is important, then the right-hand rule is used.
     *
     * @return Area or zero if points are coincident or if points are exactly
     * linear (or if not enough points exist).
     */
    public static double simplePolygonArea(List<Point3d> points) {
        return simplePolygonArea(points, true, null);
    }

    /**
     * Gets a normal for the plane that best fits a simple polygon. If there were
     * less than 3 points or if the points were perfectly linear colinear then null
     * is returned.
     */
    public static Vector3d simplePolygonNormal(List<Point3d> points, boolean rightHandRule) {
        return simplePolygonNormal(points, rightHandRule, 0.0);
    }

    /**
     * Gets a normal for the plane that best fits a simple polygon. If there were
     * less than 3 points or if the points were linear (or colinear) within an
     * epsilon then null is returned.
     */
    public static Vector3d simplePolygonNormal(List<Point3d> points, boolean rightHandRule, double epsilon) {
        Vector3d n = simplePolygonCross(points);
        // epsilon is squared to match lengthSquared, so it applies to the length of the cross sum,
        // which is twice the area.
        if (n == null || theUtil.eq0(n.lengthSquared(), epsilon * epsilon)) {
            return null;
        }
        n.normalize();
        if (!rightHandRule) {
            n.negate();
        }
        return n;
    }

    /**
     * Gets the plane that best fits a simple polygon. If there were
     * less than 3 points or if the points were perfectly linear colinear then null
     * is returned.
     */
    public static Plane3d simplePolygonPlane(List<Point3d> points, boolean rightHandRule) {
        return simplePolygonPlane(points, rightHandRule, 0.0);
    }

    /**
     * Gets the plane that best fits a simple polygon. If there were
     * less than 3 points or if the points were linear (or colinear) within an
     * epsilon then null is returned.
     */
    public static Plane3d simplePolygonPlane(List<Point3d> points, boolean rightHandRule, double epsilon) {
        Vector3d n = simplePolygonNormal(points, rightHandRule, epsilon);
        if (n == null) {
            return null;
        }
        // The plane passes through the first point.
        return new Plane3d(n, points.get(0));
    }

    /**
     * Sums the cross products of a fan of triangles that share points[0]. The result's length is
     * twice the polygon area, and its direction follows the point order by the right-hand rule.
     * For (0,0,0),(1,0,0),(0,1,0) the sum is (0,0,1), so the area is 0.5. Returns null for fewer
     * than 3 points. Three points whose last repeats the first give a zero vector instead.
     */
    private static Vector3d simplePolygonCross(List<Point3d> points) {
        if (points.size() < 3) {
            return null;
        }
        Point3d fixed = points.get(0);
        int count = points.size();
        // A closing point equal to the first would only add a zero-area triangle, so it is left
        // out of the fan.
        if (fixed.equals(points.get(points.size() - 1))) {
            --count; // duplicate end point
        }
        double crossX = 0.0;
        double crossY = 0.0;
        double crossZ = 0.0;
        Point3d pnt = points.get(1);
        double scratchX = pnt.x - fixed.x;
        double scratchY = pnt.y - fixed.y;
        double scratchZ = pnt.z - fixed.z;
        for (int i = 2; i < count; ++i) {
            pnt = points.get(i);
            double ax = pnt.x - fixed.x;
            double ay = pnt.y - fixed.y;
            double az = pnt.z - fixed.z;
            crossX += scratchY * az - ay * scratchZ;
            crossY += scratchZ * ax - az * scratchX;
            crossZ += scratchX * ay - ax * scratchY;
            // The current edge becomes the first edge of the next fan triangle.
            scratchX = ax;
            scratchY = ay;
            scratchZ = az;
        }
        return new Vector3d(crossX, crossY, crossZ);
    }

    /**
     * Gets the center of mass of a simple polygon (ie boundary only, with no self
     * intersections). Coplanarity is not validated. If points are coincident or
     * exactly linear then null is returned.
     */
    public static Point3d simplePolygonCentroid(Point3d... points) {
        double area = simplePolygonArea(Arrays.asList(points));
        // This also catches fewer than 3 points and a bare repeated closing point, so the assert
        // holds and nRef below is never a zero vector.
        if (area == 0.0) {
            return null;
        }
        assert points.length >= 3;
        Point3d fixed = points[0];
        int count = points.length;
        if (fixed.equals(points[points.length - 1])) {
            --count; // duplicate end point
        }
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        Vector3d ab = vector(fixed, points[1]);
        Vector3d ac = new Vector3d();
        Vector3d cross = new Vector3d();
        // Each fan triangle's cross product is projected on the unit polygon normal. Triangles
        // folded the other way then count with negative area, which keeps concave polygons
        // correct.
        Vector3d nRef = simplePolygonCross(Arrays.asList(points));
        nRef.normalize();
        for (int i = 2; i < count; ++i) {
            ac.sub(points[i], fixed);
            cross.cross(ab, ac);
            double triArea = cross.dot(nRef);
            // A fan triangle's centroid relative to fixed is (ab + ac) / 3, and triArea is twice
            // its signed area, so the sums are divided by 6 times the total area below.
            x += (ab.x + ac.x) * triArea;
            y += (ab.y + ac.y) * triArea;
            z += (ab.z + ac.z) * triArea;
            ab.set(ac);
        }
        // For (0,0,0),(1,0,0),(0,1,0): triArea is 1, the sums are (1,1,0) and the area is 0.5,
        // giving (1/3, 1/3, 0).
        final double invSixArea = 1. / (6. * area);
        x *= invSixArea;
        y *= invSixArea;
        z *= invSixArea;
        return new Point3d(fixed.x + x, fixed.y + y, fixed.z + z);
    }

    /**
     * Gets a basis plane through the first point, the first non-coincident point
     * and the next point off their line, or null if no such plane exists (within
     * error).
     */
    private static Plane3d getCoplanarBasisPlane(double eps, Point3d... points) {
        Point3d fixed = points[0];
        Point3d pnt = null;
        int i = 1;
        for (; i < points.length; ++i) {
            pnt = points[i];
            // epsilonEquals compares each coordinate separately, so this is a per-axis tolerance,
            // not a radius.
            if (!pnt.epsilonEquals(fixed, eps)) {
                break;
            }
            pnt = null;
        }
        if (pnt == null) {
            return null; // cannot establish a basis
        }
        // Arrays.asList is a view of basisPoints, so setting basisPoints[2] below also updates the
        // list passed to simplePolygonPlane.
        Point3d[] basisPoints = new Point3d[]{fixed, pnt, null};
        List<Point3d> basisPointList = Arrays.asList(basisPoints);
        Vector3d basisVector = vector(fixed, pnt);
        ++i;
        double tol = eps * eps;
        for (; i < points.length; ++i) {
            pnt = points[i];
            double dist = Inter3D.distSqToNearestPtOnLine(fixed, basisVector, pnt);
            // A third point must lie farther than eps from the line through the first two.
            if (dist > tol) {
                basisPoints[2] = pnt;
                Plane3d plane = simplePolygonPlane(basisPointList, true);
                // If no plane results from this candidate, the search continues with the next
                // point.
                if (plane != null) {
                    return plane;
                }
            }
        }
        return null; // every point is coincident or colinear
    }

    /**
     * Tests that points are coplanar (within an error) and non-coincident and
     * non-colinear. If there are fewer than 3 points then true is returned; if
     * no basis plane can be established then false is returned.
     */
    public static boolean areCoplanar(double eps, Point3d... points) {
        // Fewer than 3 points count as coplanar, but 3 or more coincident or collinear points do
        // not.
        if (points.length < 3) {
            return true;
        }
        Plane3d plane = getCoplanarBasisPlane(eps, points);
        if (plane == null) {
            return false;
        }
        for (Point3d pnt : points) {
            if (!theUtil.eq0(Math.abs(plane.distance(pnt)), eps)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets indices of points that are not coplanar (within an error). This
     * essentially establishes a basis plane and checks every point to see if they
     * are within this plane. If the elements are coplanar, then a zero
     * length array is returned. If no basis plane can be established, then all
     * point indices are returned.
     */
    public static int[] getNonCoplanar(double eps, Point3d... points) {
        if (points.length < 3) {
            return new int[0];
        }
        Plane3d plane = getCoplanarBasisPlane(eps, points);
        // With no basis plane every index is reported, matching areCoplanar returning false.
        if (plane == null) {
            int[] indices = new int[points.length];
            for (int i = 0; i < indices.length; ++i) {
                indices[i] = i;
            }
            return indices;
        }
        List<Integer> badIndices = new ArrayList<>();
        for (int i = 0; i < points.length; ++i) {
            if (!theUtil.eq0(Math.abs(plane.distance(points[i])), eps)) {
                badIndices.add(i);
            }
        }
        return theUtil.toIntArray(badIndices);
    }

    /**
     * Tests that a simple polygon is perfectly or nearly convex. The epsilon is
     * used to eliminate duplicate points and to detect collinear points (via
     * cross.lengthSquared).
     */
    public static boolean isConvex(double eps, Point3d... points) {
        // Only turns between consecutive edges are compared, so the polygon must be simple. A star
        // that winds round more than once turns the same way at every corner.
        if (points.length < 3) {
            return false;
        }
        // eps is squared because it is compared with squared cross product lengths.
        double epsSq = eps * eps;
        Vector3d p1p2 = new Vector3d();
        Vector3d cross1 = new Vector3d();
        Vector3d p2p3 = new Vector3d();
        Vector3d cross2 = new Vector3d();
        Point3d pnt;
        p1p2.sub(points[1], points[0]);
        int i = 1;
        for (; i < points.length; ++i) {
            pnt = points[i];
            p2p3.sub(points[(i + 1) % points.length], pnt);
            cross1.cross(p1p2, p2p3);
            if (cross1.lengthSquared() > epsSq) {
                // The first significant turn becomes the reference in cross1. Near-zero edges
                // before it are skipped without replacing p1p2.
                p1p2.set(p2p3);
                break;
            }
            // consecutive points are nearly coincident or nearly colinear
            if (p1p2.dot(p2p3) < 0.0) {
                return false; // angle is completely negative
            }
        }
        if (i == points.length) {
            return false; // all points are coincident or within colinear
        }
        // Walks the remaining corners up to points.length, wrapping with modulo so the corners at
        // the first vertices are tested too. Every significant turn must share the sign of cross1.
        for (++i; i <= points.length; ++i) {
            pnt = points[i % points.length];
            p2p3.sub(points[(i + 1) % points.length], pnt);
            cross2.cross(p1p2, p2p3);
            if (cross2.dot(cross2) > epsSq) {
                if (cross1.dot(cross2) < 0.0) {
                    return false; // positive/negative turns
                }
                // Only significant edges are carried forward, so a short or collinear edge does
                // not break the chain of comparisons.
                p1p2.set(p2p3);
                cross1.set(cross2);
            } else {
                // consecutive points are nearly coincident or nearly colinear
                if (p1p2.dot(p2p3) < 0.0) {
                    return false; // angle is completely negative
                }
            }
        }
        return true;
    }

    /**
     * Rectifies two coordinates so both point2 components are >= respective other.
     *
     * @return true if rectification occurred.
     */
    public static boolean rectify(Point3d p1, Point3d p2) {
        boolean didSwap = false;
        // Each coordinate is swapped separately, so p1 becomes the minimum and p2 the maximum
        // corner of their box. Example: (3,0,5) and (1,2,4) become (1,0,4) and (3,2,5).
        if (p2.x < p1.x) {
            double tmp = p2.x;
            p2.x = p1.x;
            p1.x = tmp;
            didSwap = true;
        }
        if (p2.y < p1.y) {
            double tmp = p2.y;
            p2.y = p1.y;
            p1.y = tmp;
            didSwap = true;
        }
        if (p2.z < p1.z) {
            double tmp = p2.z;
            p2.z = p1.z;
            p1.z = tmp;
            didSwap = true;
        }
        return didSwap;
    }

    /**
     * Lerp from p1 to p2 relative to t (0-1).
     */
    public static Point3d lerp(Point3d p1, Point3d p2, double t) {
        return new Point3d(theUtil.lerp(p1.x, p2.x, t), theUtil.lerp(p1.y, p2.y, t), theUtil.lerp(p1.z, p2.z, t));
    }

    /**
     * Slerp from start to end relative to amount (0-1). Uses the cross product
     * as rotation axis.
     */
    public static Vector3d slerp(Vector3d start, Vector3d end, double amount) {
        // Nearly equal vectors (within 1e-9 per coordinate) return a copy of end, so a zero cross
        // product never becomes the axis.
        if (start.epsilonEquals(end, 1.0e-9)) {
            return new Vector3d(end);
        }
        double ang = start.angle(end);
        Vector3d axis = Util3D.cross(start, end);
        // q1 is the identity and q2 the full turn from start to end, so interpolating turns start
        // by amount times the angle.
        AxisAngle4d angAx1 = new AxisAngle4d(axis, 0.0);
        Quat4d q1 = new Quat4d();
        q1.set(angAx1);
        AxisAngle4d angAx2 = new AxisAngle4d(axis, ang);
        Quat4d q2 = new Quat4d();
        q2.set(angAx2);
        q1.interpolate(q2, amount);
        Matrix4d m4 = new Matrix4d();
        m4.set(q1);
        // Only start is rotated, so the result keeps the length of start. At amount 1 it has the
        // direction of end but not its length.
        return Util3D.xform(m4, start);
    }

    /**
     * Deletes duplicate points from an array of points. If none are deleted, then
     * the original list is returned.
     *
     * @param eps   Condition epsilon for duplication.
     * @param wrap  True iff ends are wrapped (to test end equality).
     * @param array Points.
     * @return New points array contain non-dup points.
     */
    public static Point3d[] deleteDupPoints(double eps, boolean wrap, Point3d... array) {
        if (array.length < 2) {
            // Zero or one point cannot hold a duplicate and is returned as is.
            return array;
        }
        // Distances are compared squared, so eps is a plain distance.
        double epsSq = eps * eps;
        BitSet keepBits = null;
        int startA = 0, startB = 1;
        // With wrap, the last point starts as keeper, so a first point repeating it is dropped,
        // and the loop also reaches the last index. Example: A, B, A' with A' within eps of A
        // gives B, A'.
        if (wrap) {
            startA = array.length - 1;
            startB = 0;
        }
        Point3d keeper = array[startA];
        // Each point is compared with the last kept point, not with its neighbour. A slow drift is
        // kept once it moves more than eps from the keeper.
        for (int i = startB; i < array.length; ++i) {
            Point3d pntB = array[i];
            if (keeper.distanceSquared(pntB) <= epsSq) {
                if (keepBits == null) {
                    // lazy init
                    keepBits = new BitSet(array.length);
                    keepBits.set(0, array.length);
                }
                keepBits.clear(i);
            } else {
                keeper = pntB;
            }
        }
        // Only reachable with wrap. There the keeper meets itself at the last index, so an
        // all-coincident array clears every bit.
        if (keepBits != null && keepBits.isEmpty()) {
            keepBits.set(startA); // all coincident (wrap): keep one
        }
        if (keepBits == null) {
            // The same array instance is returned when nothing was removed, so callers must not
            // rely on getting a copy.
            return array; // no change
        }
        Point3d[] thePoints = new Point3d[keepBits.cardinality()];
        int index = 0;
        for (int i = 0; i < array.length; ++i) {
            if (keepBits.get(i)) {
                thePoints[index++] = array[i];
            }
        }
        return thePoints;
    }

    /**
     * Rotates a vector and returns a new vector rotated by the quaternion values.
     */
    public static <T extends Tuple3d> T rotate(Quat4d src, T tuple) {
        // The tuple is cloned so the argument is left unchanged.
        Tuple3d x = (Tuple3d) tuple.clone();
        rotateEq(src, x);
        return (T) x;
    }

    /**
     * Rotates the tuple in place by the quaternion, then returns the quaternion.
     */
    public static Quat4d rotateEq(Quat4d rotation, Tuple3d pnt) {
        // operation is p' = q*p*conjugate(q)
        // First, calculate r = q*p, with p expressed as a pure quaternion.

        double w = -rotation.x * pnt.x - rotation.y * pnt.y - rotation.z * pnt.z;
        double x = rotation.w * pnt.x + rotation.y * pnt.z - rotation.z * pnt.y;
        double y = rotation.w * pnt.y - rotation.x * pnt.z + rotation.z * pnt.x;
        double z = rotation.w * pnt.z + rotation.x * pnt.y - rotation.y * pnt.x;
        // Now, calculate r*conjugate(q)
        pnt.x = (w * -rotation.x + x * rotation.w - y * rotation.z + z * rotation.y);
        pnt.y = (w * -rotation.y + x * rotation.z + y * rotation.w - z * rotation.x);
        pnt.z = (w * -rotation.z - x * rotation.y + y * rotation.x + z * rotation.w);
        // The point is purely rotated only by a unit quaternion; otherwise it is also scaled by
        // the squared norm. The quaternion is returned, not the point.
        return rotation;
    }

    public static AxisAngle4d shortestArcAA(Vector3d v1, Vector3d v2, Vector3d fallback,
                                            double epsilon) {
        Vector3d axis = Util3D.cross(v1, v2);
        // axis becomes unit length, and len keeps |v1||v2|sinθ. Zero means the vectors are treated
        // as parallel or opposite.
        double len = Util3D.safeNormalize(axis, epsilon);
        double ang;
        if (len == 0.0) {
            // Same direction: no rotation, with fallback only filling the axis.
            if (v1.epsilonEquals(v2, epsilon) || v1.dot(v2) > 0.0) {
                return new AxisAngle4d(fallback, 0.0);
            } else {
                // Opposite: a half turn about fallback, which must be perpendicular to v1 for the
                // turn to land on v2.
                ang = Math.PI;
                axis = fallback;
            }
        } else {
            // atan2 of |v1||v2|sinθ and v1·v2 gives θ in 0..π without unit inputs. It stays
            // accurate near 0 and π, where acos does not.
            ang = Math.atan2(len, v1.dot(v2));
        }
        return new AxisAngle4d(axis, ang);
    }

    public static Matrix3d toMatrix3(double x, double y, double z, double aRad) {
        return toMatrix3(new AxisAngle4d(x, y, z, aRad));
    }

    public static Matrix3d toMatrix3(AxisAngle4d axAngle) {
        Matrix3d m = new Matrix3d();
        m.set(axAngle);
        return m;
    }

    public static Quat4d toQuat(AxisAngle4d axAngle) {
        Quat4d q = new Quat4d();
        q.set(axAngle);
        return q;
    }

    public static Quat4d toQuat(double x, double y, double z, double aRad) {
        return toQuat(new AxisAngle4d(x, y, z, aRad));
    }

    /**
     * Concatenates two quaternions as the Hamilton product a * b.
     */
    public static Quat4d concatenate(Quat4d a, Quat4d b) {
        // With p' = q p q*, the product a * b rotates by b first and then by a.
        double w = a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z;
        double x = a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y;
        double y = a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x;
        double z = a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w;
        return new Quat4d(x, y, z, w);
    }

}
