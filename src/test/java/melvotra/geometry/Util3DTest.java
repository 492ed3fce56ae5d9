/*
 * Tests Util3D vector, plane, rotation and polygon helpers, plus Plane3d equality, against values
 * worked by hand. Polygons are built in the z = 0 plane from x,y pairs and compared with a loose
 * 1e-3 tolerance. The tolerance lets rounded figures such as the U shape's centroid be written to
 * three decimals. Some tests run the same polygon from every start vertex or through edge cases:
 * parallel and opposite vectors, duplicate points and negative zero.
 */
package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

class Util3DTest {
    private static final Vector3d X = new Vector3d(1, 0, 0), Y = new Vector3d(0, 1, 0), Z = new Vector3d(0, 0, 1);

    /**
     * Reads the values in x,y pairs onto z = 0. Integer division drops a trailing odd value.
     */
    private static Point3d[] pts(double... xy) {
        Point3d[] out = new Point3d[xy.length / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = new Point3d(xy[2 * i], xy[2 * i + 1], 0);
        return out;
    }

    private static void assertTup(double x, double y, double z, Tuple3d t) {
        assertTrue(t.epsilonEquals(new Point3d(x, y, z), 1e-3), t::toString);
    }

    private static final Point3d[] SQUARE = pts(0, 0, 1, 0, 1, 1, 0, 1);
    /**
     * A 3 by 3 square with a 1 by 2 notch cut down from the top middle gives an area of 7. Its
     * centroid is x = 1.5 by symmetry and y = (9*1.5 - 2*2)/7 = 9.5/7 ≈ 1.357.
     */
    private static final Point3d[] U = pts(0, 0, 3, 0, 3, 3, 2, 3, 2, 1, 1, 1, 1, 3, 0, 3);

    /** Vector, plane and polygon maths. */
    @Test
    void vectorPlanePolygonMaths() {
        // For normal (0,0,1) through (0,0,2), w = -n·p = -2. The point (0,0,5) then lies 5 - 2 = 3
        // from the plane.
        Plane3d pl = Util3D.getPlane(Z, new Point3d(0, 0, 2));
        assertEquals(-2, pl.w, 1e-12);
        assertEquals(3, Util3D.distance(new Point3d(0, 0, 5), pl), 1e-12);

        // The angle is signed about Z: X to Y is +π/2 and Y to X is -π/2. angle0To2PI then maps
        // -π/2 to 2π - π/2 = 1.5π.
        assertEquals(Math.PI / 2, Util3D.angle(X, Y, Z), 1e-12);
        assertEquals(-Math.PI / 2, Util3D.angle(Y, X, Z), 1e-12);
        assertEquals(1.5 * Math.PI, Util3D.angle0To2PI(Y, X, Z), 1e-12);

        // The target (0,2,0) is not unit length, yet X must land exactly on Y. Applying q twice is
        // a half turn, so (1,0,0) goes to (-1,0,0).
        Quat4d q = Util3D.shortestArc(X, new Vector3d(0, 2, 0), Z, 1e-9);
        assertTup(0, 1, 0, Util3D.rotate(q, new Vector3d(X)));
        assertTup(-1, 0, 0, Util3D.rotate(Util3D.concatenate(q, q), new Point3d(1, 0, 0)));
        assertTup(Math.sqrt(.5), Math.sqrt(.5), 0, Util3D.slerp(X, Y, 0.5));

        assertEquals(1, Util3D.simplePolygonArea(Arrays.asList(SQUARE)), 1e-12);
        assertTup(0, 0, 1, Util3D.simplePolygonNormal(Arrays.asList(SQUARE), true));
        assertTup(1.5, 1.357, 0, Util3D.simplePolygonCentroid(U));

        assertTrue(Util3D.isConvex(1e-9, SQUARE));
        // This L shape turns the other way at (1,1), which makes it non-convex.
        assertFalse(Util3D.isConvex(1e-9, pts(0, 0, 2, 0, 2, 1, 1, 1, 1, 2, 0, 2)));

        // At (.25,.25) the barycentric weights are 0.5, 0.25 and 0.25, giving 0*0.5 + 10*0.25 +
        // 20*0.25 = 7.5.
        assertEquals(7.5, Util3D.interpolateTriValues(new Point3d(), new Point3d(1, 0, 0), new Point3d(0, 1, 0),
                0, 10, 20, new Point3d(.25, .25, 0)), 1e-12);

        // Rounding to 2 decimals gives 1.2345 → 1.23, -2.4999 → -2.50 and 3.001 → 3.00. With 0.5
        // as the step, values go to the nearest multiple of 0.5: 1.2 → 1, -2.4 → -2.5 and 3.1 → 3.
        assertEquals(new Point3d(1.23, -2.5, 3), Util3D.round(new Point3d(1.2345, -2.4999, 3.001), 2));
        assertEquals(new Point3d(1, -2.5, 3), Util3D.round(new Point3d(1.2, -2.4, 3.1), 0.5));
    }

    /** Turn direction is checked at every vertex; a star and a reflex start vertex are not convex. */
    @Test
    void isConvexStar() {
        Point3d[] star = new Point3d[6];
        for (int i = 0; i < 6; i++) {
            // The radius alternates between 2 and 0.5 every 60 degrees, so every inner point is a
            // reflex vertex.
            double a = i * Math.PI / 3, r = i % 2 == 0 ? 2 : 0.5;
            star[i] = new Point3d(r * Math.cos(a), r * Math.sin(a), 0);
        }
        assertFalse(Util3D.isConvex(1e-9, star));
        // copyOfRange pads with nulls up to length 8, and arraycopy fills those slots with
        // U[0..3]. The result is U starting at (2,1), where the outline turns right: the reflex
        // vertex is the first one.
        Point3d[] rot = Arrays.copyOfRange(U, 4, 12);
        System.arraycopy(U, 0, rot, 4, 4);
        assertFalse(Util3D.isConvex(1e-9, rot));
    }

    /** The centroid of a non-convex polygon does not depend on the start vertex. */
    @Test
    void centroidStartVertex() {
        // Every cyclic start index from 0 to 7 must give the same centroid.
        for (int s = 0; s < U.length; s++) {
            Point3d[] rot = new Point3d[U.length];
            for (int i = 0; i < U.length; i++)
                rot[i] = U[(i + s) % U.length];
            assertTup(1.5, 1.357, 0, Util3D.simplePolygonCentroid(rot));
        }
    }

    /** Obtuse and non-unit vectors give the full angle. */
    @Test
    void shortestArcAAObtuse() {
        // (-2,2,0) is 135 degrees from X, so the angle is 0.75π about +Z. In the next check,
        // (3,0,0) to (2,2,0) is 45 degrees whatever the lengths.
        AxisAngle4d aa = Util3D.shortestArcAA(X, new Vector3d(-2, 2, 0), Z, 1e-9);
        assertEquals(0.75 * Math.PI, aa.angle, 1e-12);
        assertTup(0, 0, 1, new Vector3d(aa.x, aa.y, aa.z));
        assertEquals(Math.PI / 4, Util3D.shortestArcAA(new Vector3d(3, 0, 0), new Vector3d(2, 2, 0), Z, 1e-9).angle, 1e-12);
    }

    /** Parallel vectors of different lengths need no turn; opposite ones a half turn about the fallback. */
    @Test
    void shortestArcAAParallel() {
        assertEquals(0, Util3D.shortestArcAA(X, new Vector3d(2, 0, 0), Z, 1e-9).angle, 1e-12);
        assertEquals(Math.PI, Util3D.shortestArcAA(X, new Vector3d(-2, 0, 0), Z, 1e-9).angle, 1e-12);
    }

    /** Wrapped, a lone point or points all at one place keep one point; a repeated end still goes. */
    @Test
    void deleteDupPointsWrapKeepsOne() {
        Point3d a = new Point3d(1, 2, 3);
        assertArrayEquals(new Point3d[] { a }, Util3D.deleteDupPoints(1e-9, true, a));
        assertArrayEquals(new Point3d[] { a }, Util3D.deleteDupPoints(1e-9, true, new Point3d(a), a, new Point3d(a)));
        // The last point repeats the first across the wrap, so one copy goes. The expected result
        // lists (1,0) and then (0,0).
        assertArrayEquals(pts(1, 0, 0, 0), Util3D.deleteDupPoints(1e-9, true, pts(0, 0, 1, 0, 0, 0)));
    }

    /** Planes equal after negating a zero coefficient hash equally. */
    @Test
    void planeHashWithNegativeZero() {
        // Negating the 0 coefficient gives -0.0. Double.hashCode differs for 0.0 and -0.0, so
        // these checks need equals and hashCode to treat the two alike.
        Plane3d p = new Plane3d(0.6, 0.8, 0, -2).negate();
        assertEquals(new Plane3d(-0.6, -0.8, 0, 2), p);
        assertEquals(new Plane3d(-0.6, -0.8, 0, 2).hashCode(), p.hashCode());
    }
}
