/*
 * Checks ShapeUtil against hand-worked geometry, with every coordinate compared to within 1e-9.
 * The cases cover bounds and boundary vertices of a 2D shape moved into 3D by a matrix, cutting
 * and splitting cubic and quadratic curves, circular arcs, and bulge polylines. They also cover a
 * round trip of shapes through object streams and boundary segments taken from Areas and from
 * paths with several closed parts. The two private helpers turn points and vertex arrays into the
 * numbers that the assertions compare.
 */
package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Shape;
import java.awt.geom.*;
import java.io.*;
import java.util.List;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

class ShapeUtilTest {
    /**
     * Compares both coordinates of p within 1e-9, so values from curve maths that are not exact in
     * binary still pass.
     */
    private static void assertPt(double x, double y, Point2D p) {
        assertEquals(x, p.getX(), 1e-9);
        assertEquals(y, p.getY(), 1e-9);
    }

    /**
     * Shoelace formula over x and y only, with z ignored. The modulo links the last vertex back to
     * the first. The result is positive when the vertices run counter-clockwise, so the 2x3
     * rectangle gives +6.
     */
    private static double signedArea(Point3d[] v) {
        double a = 0;
        for (int i = 0; i < v.length; i++)
            a += v[i].x * v[(i + 1) % v.length].y - v[(i + 1) % v.length].x * v[i].y;
        return a / 2;
    }

    /** 2D shapes placed in 3D. */
    @Test
    void shapesIn3d() throws Exception {
        // Matrix4d.set(Vector3d) makes a pure translation, so the rectangle keeps its size and
        // lands in the plane z = 5: (0,0)-(2,3) moves to (10,20,5)-(12,23,5).
        Matrix4d xf = new Matrix4d();
        xf.set(new Vector3d(10, 20, 5));
        Rectangle2D rect = new Rectangle2D.Double(0, 0, 2, 3);
        AABox b = ShapeUtil.getBounds(rect, xf);
        assertEquals(new Point3d(10, 20, 5), b.getMin());
        assertEquals(new Point3d(12, 23, 5), b.getMax());

        // A signed area of +6 means the vertices come back counter-clockwise and enclose the full
        // 2 by 3 rectangle.
        Point3d[] rv = ShapeUtil.getBoundaryVerts(rect, xf, 0);
        Point3d[] av = ShapeUtil.getBoundaryVerts(new Area(rect), xf, 0);
        assertEquals(6, signedArea(rv), 1e-9);
        assertEquals(6, signedArea(av), 1e-9); // the Area's outline comes back in the rectangle's direction

        // Worked values for the half from t=0 to t=0.5: the first control point is the midpoint of
        // P0 and P1, (0,0.5). The end is B(0.5) = 0.375*(0,1) + 0.375*(1,1) + 0.125*(1,0) =
        // (0.5,0.75). The second control point is the midpoint of (0,0.5) and (0.5,1), which is
        // (0.25,0.75).
        CubicCurve2D c = ShapeUtil.subcurve(new CubicCurve2D.Double(0, 0, 0, 1, 1, 1, 1, 0), 0, 0.5);
        assertPt(0, 0, c.getP1());
        assertPt(0, 0.5, c.getCtrlP1());
        assertPt(0.25, 0.75, c.getCtrlP2());
        assertPt(0.5, 0.75, c.getP2());
        // The ends are Q(0.25) = 0.375*(1,2) + 0.0625*(2,0) = (0.5,0.75) and Q(0.75) = 0.375*(1,2)
        // + 0.5625*(2,0) = (1.5,0.75). The middle control point works out to (1,1.25).
        QuadCurve2D q = ShapeUtil.subcurve(new QuadCurve2D.Double(0, 0, 1, 2, 2, 0), 0.25, 0.75);
        assertPt(0.5, 0.75, q.getP1());
        assertPt(1, 1.25, q.getCtrlPt());
        assertPt(1.5, 0.75, q.getP2());

        // With radius 1, the arc from (1,0) to (-1,0) is the upper half circle, so its y bounds
        // run from 0 to 1.
        Rectangle2D arc = ShapeUtil.newCircularArc(new Point2d(1, 0), new Point2d(-1, 0), 1).getBounds2D();
        assertEquals(1, arc.getMaxY(), 1e-9);
        assertEquals(0, arc.getMinY(), 1e-9);

        ShapeUtil.PolyLineBuilder plb = new ShapeUtil.PolyLineBuilder();
        plb.moveTo(new Point2d(0, 0));
        plb.bulgeTo(new Point2d(2, 0), 0);
        assertPt(2, 0, plb.getPath().getCurrentPoint()); // bulge 0 is a straight line to the end point
        plb.bulgeTo(new Point2d(2, 2), 1); // counter-clockwise, through (3,1)
        assertPt(2, 2, plb.getPath().getCurrentPoint());
        // The bulge-1 step is a half circle centred at (2,1) with radius 1, so the path reaches x
        // = 3 even though no point passed to the builder has x above 2.
        assertEquals(3, plb.getPath().getBounds2D().getMaxX(), 1e-9);
        plb.close();

        // Shapes are read back in the order they were written. The Area must come back as an Area
        // that encloses the same region. The plain path must come back as some other Shape with
        // the same bounds.
        Area area = new Area(plb.getPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            ShapeUtil.writeShape(out, area);
            ShapeUtil.writeShape(out, plb.getPath());
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            Shape a2 = ShapeUtil.readShape(in);
            assertTrue(a2 instanceof Area && area.equals((Area) a2));
            Shape p2 = ShapeUtil.readShape(in);
            assertFalse(p2 instanceof Area);
            assertEquals(plb.getPath().getBounds2D(), p2.getBounds2D());
        }
    }

    /** Splitting at t >= 1 keeps the whole curve on the left. */
    @Test
    void splitAtEnd() {
        // The right-hand curve is passed as null here, so only the left half is asked for.
        CubicCurve2D c = new CubicCurve2D.Double(0, 0, 0, 1, 1, 1, 1, 0), left = new CubicCurve2D.Double();
        ShapeUtil.split(c, left, null, 1);
        assertPt(0, 0, left.getP1());
        assertPt(0, 1, left.getCtrlP1());
        QuadCurve2D qc = new QuadCurve2D.Double(0, 0, 1, 2, 2, 0), ql = new QuadCurve2D.Double();
        // A t of 1.5 is past the end, and the left curve keeps the original control point (1,2),
        // which shows t is treated as 1.
        ShapeUtil.split(qc, ql, null, 1.5);
        assertPt(1, 2, ql.getCtrlPt());
    }

    /** Reversed Area boundaries keep each subpath connected; closing returns to the subpath start. */
    @Test
    void boundaries() {
        Area r = new Area(new Rectangle2D.Double(0, 0, 2, 1));
        // Area.equals compares enclosed regions, so the reversed outline of the rectangle must
        // still cover exactly the same region.
        assertTrue(r.equals(ShapeUtil.reverseBoundary(r)));
        Area two = new Area(new Rectangle2D.Double(0, 0, 1, 1));
        two.add(new Area(new Rectangle2D.Double(3, 0, 1, 1)));
        // Inside each subpath, every segment must start where the one before it ends.
        for (List<IParametric2D> path : ShapeUtil.getBoundaries2D(two, null, 0))
            for (int i = 1; i < path.size(); i++)
                assertEquals(path.get(i - 1).get(1), path.get(i).get(0));
        List<IParametric2D> segs = ShapeUtil.getBoundary2D(two, null, 0);
        // Two unit squares give 4 edges each. Index 4 is the first edge of the second square, so
        // the jump between squares at i = 4 is skipped.
        assertEquals(8, segs.size());
        for (int i = 1; i < 8; i++)
            if (i != 4)
                assertEquals(segs.get(i - 1).get(1), segs.get(i).get(0));
        // An identity matrix keeps the 3D boundary in the same order and joins as the 2D one.
        List<IParametric3D> segs3 = ShapeUtil.getBoundary3D(two, new Matrix4d(GeomConstants.IDENTITY4d), 0);
        for (int i = 1; i < 8; i++)
            if (i != 4)
                assertEquals(segs3.get(i - 1).get(1), segs3.get(i).get(0));

        // After closePath the current point goes back to the subpath start (0,0), so the following
        // lineTo draws from (0,0) without a new moveTo. The segments are (0,0)-(1,0), (1,0)-(0,1),
        // the closing (0,1)-(0,0), and then (0,0)-(-1,0) at index 3.
        Path2D.Double p = new Path2D.Double();
        p.moveTo(0, 0);
        p.lineTo(1, 0);
        p.lineTo(0, 1);
        p.closePath();
        p.lineTo(-1, 0);
        p.closePath();
        List<IParametric2D> b = ShapeUtil.getBoundary2D(p, null, 0);
        assertEquals(new Point2d(0, 0), b.get(3).get(0));
        assertEquals(new Point2d(-1, 0), b.get(3).get(1));
        // With no second moveTo the whole path stays one subpath, so segment 3 of boundary 0 also
        // starts at (0,0).
        assertEquals(new Point2d(0, 0), ShapeUtil.getBoundaries2D(p, null, 0).get(0).get(3).get(0));
    }
}
