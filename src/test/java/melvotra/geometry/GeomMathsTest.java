/*
 * Checks the geometry behind picking. It covers convex-hull containment of boxes, segments and
 * polygons, ray hits on box faces and edges, nearest points between a ray and a segment, a
 * segment's box test, and turning a holed Area into a polygon on a plane. Hits records each
 * collector callback in order, and only(type) narrows a pick to one GeomType. Together they let
 * each picking test compare exact point lists.
 */
package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.*;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.*;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

class GeomMathsTest {
    /** Collects the hits as (point, normal or null, type). */
    private static class Hits implements IIsectCollector {
        /**
         * The three lists stay parallel: index i of each describes the i-th callback, so one
         * List.equals checks a whole hit sequence.
         */
        final List<Point3d> pts = new ArrayList<>();
        final List<Vector3d> normals = new ArrayList<>();
        final List<GeomType> types = new ArrayList<>();

        public void addFace(Object prim, Point3d pt, int ix, Supplier<IFace> face, Supplier<Vector3d> normal) {
            // The normal supplier is called at once, so every face hit stores its normal.
            add(pt, normal.get(), GeomType.FACE);
        }

        public void addNonFace(Object prim, Point3d pt, GeomType type) {
            add(pt, null, type);
        }

        public void addInfinite(Object prim, Point3d pt, GeomType type, IPrimitive geom) {
            add(pt, null, type);
        }

        /**
         * Returns a new TaskProgress on each call, and it is never cancelled.
         */
        public TaskProgress getProgress() {
            return new TaskProgress();
        }

        private void add(Point3d pt, Vector3d n, GeomType t) {
            pts.add(pt);
            normals.add(n);
            types.add(t);
        }
    }

    /**
     * Admits exactly one geometry type, compared by ==, along with every object class, object and
     * intersection, so a test sees only hits of the kind it checks.
     */
    private static IIsectFilter only(GeomType type) {
        return new IIsectFilter() {
            public boolean acceptGeomType(Object src, GeomType t) {
                return t == type;
            }

            public boolean acceptIntersection(IsectInfo isect) {
                return true;
            }

            @SuppressWarnings("rawtypes")
            public boolean acceptPickObjType(Class c) {
                return true;
            }

            public boolean acceptPickObject(Object obj) {
                return true;
            }
        };
    }

    /**
     * An axis-aligned cube spanning lo to hi on all three axes, as a ConvexHull.
     */
    private static ConvexHull cube(double lo, double hi) {
        return new Box3d(new AABox(lo, lo, lo, hi, hi, hi).getVerts(false)).toConvexHull();
    }

    /** Boxes inside, outside and across a hull, as GeomPicker's box search tests them. */
    @Test
    void hullTestsBoxes() {
        ConvexHull hull = cube(0, 10);
        assertEquals(Containment.INSIDE, hull.test(new AABox(1, 1, 1, 2, 2, 2)));
        assertEquals(Containment.OUTSIDE, hull.test(new AABox(20, 1, 1, 21, 2, 2)));
        // Box 9..11 straddles the hull's faces at 10, so it is neither inside nor outside.
        assertEquals(Containment.INTERSECTS, hull.test(new AABox(9, 9, 9, 11, 11, 11)));
        // Boxes infinite in x and y but flat in z: at z = 5 the slab crosses the cube, and at z =
        // 11 it lies above it.
        double inf = Double.POSITIVE_INFINITY;
        assertEquals(Containment.INTERSECTS, hull.test(new AABox(-inf, -inf, 5, inf, inf, 5))); // PlanarSurface bounds
        assertEquals(Containment.OUTSIDE, hull.test(new AABox(-inf, -inf, 11, inf, inf, 11)));

        // Intersecting 0..10 with 5..15 leaves the cube 5..10, which excludes box 1..2 and
        // contains box 6..7.
        ConvexHull both = hull.intersect(cube(5, 15), true);
        assertEquals(Containment.OUTSIDE, both.test(new AABox(1, 1, 1, 2, 2, 2)));
        assertEquals(Containment.INSIDE, both.test(new AABox(6, 6, 6, 7, 7, 7)));
        // Matrix4d.set(Vector3d) makes a pure translation, here by 100 along x, so the hull spans
        // x 100..110 and box 101..102 lies inside it.
        Matrix4d m = new Matrix4d();
        m.set(new Vector3d(100, 0, 0));
        assertEquals(Containment.INSIDE, hull.transform(m).test(new AABox(101, 1, 1, 102, 2, 2)));
    }

    /** Segment and polygon tests of a hull, as LineSeg and Mesh box picking use them. */
    @Test
    void hullSegmentsAndPolys() throws Exception {
        ConvexHull hull = cube(0, 1);
        List<Object> found = new ArrayList<>();
        IBoxCollector bc = new IBoxCollector() {
            public void addNonFace(Object prim) {
                found.add(prim);
            }

            public void addFace(Object prim, int ix, Supplier<Pair<Point3d, Vector3d>> pn) {
                found.add(prim);
            }
        };
        // The first segment runs through the cube at y = z = 0.5. The second follows y = 2(x + 1)
        // and reaches x = 0 only at y = 2, so it passes the cube and is not collected.
        new LineSeg(new Point3d(-1, 0.5, 0.5), new Point3d(2, 0.5, 0.5)).pickBox("across", only(GeomType.EDGE), hull, bc);
        new LineSeg(new Point3d(-1, 0, 0.5), new Point3d(0, 2, 0.5)).pickBox("corner", only(GeomType.EDGE), hull, bc);
        assertEquals(List.of("across"), found);

        Point3d[] big = { new Point3d(-5, -5, 0.5), new Point3d(5, -5, 0.5), new Point3d(0, 5, 0.5) };
        // The big triangle covers the cube's whole square cross-section at z = 0.5.
        assertTrue(hull.intersectsConvexPoly(1e-6, new Plane3d(true, big), big)); // no vertex inside
        Point3d[] off = { new Point3d(2, 0, 0.5), new Point3d(3, 0, 0.5), new Point3d(2, 1, 0.5) };
        // This triangle spans x 2..3, beyond the hull's face at x = 1.
        assertFalse(hull.intersectsConvexPoly(1e-6, new Plane3d(true, off), off));
    }

    /** Ray through a box hits the near and far faces with outward normals (AABoxGeom picking). */
    @Test
    void rayBoxFaces() {
        AABoxGeom box = new AABoxGeom(new AABox(0, 0, 0, 2, 2, 1));
        Hits h = new Hits();
        Point3d from = new Point3d(0.5, 1.5, 5), to = new Point3d(0.5, 1.5, -5);
        box.pickPoints(h, only(GeomType.FACE), "box", from, to, new Vector3d(0, 0, -1), null);
        // The expected order lists the z = 0 face, with normal -z, before the z = 1 face, with
        // normal +z.
        assertEquals(List.of(new Point3d(0.5, 1.5, 0), new Point3d(0.5, 1.5, 1)), h.pts);
        assertEquals(List.of(GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_ZPOS), h.normals);

        Hits miss = new Hits();
        // x = 3 lies outside the box's 0..2 range, so no face is hit.
        box.pickPoints(miss, only(GeomType.FACE), "box", new Point3d(3, 1, 5), new Point3d(3, 1, -5),
                new Vector3d(0, 0, -1), null);
        assertTrue(miss.pts.isEmpty());
        Hits shortRay = new Hits(); // the ray ends before the far face
        box.pickPoints(shortRay, only(GeomType.FACE), "box", from, new Point3d(0.5, 1.5, 0.5), new Vector3d(0, 0, -1), null);
        // Ending at z = 0.5 keeps the face at z = 1 and drops the one at z = 0.
        assertEquals(List.of(new Point3d(0.5, 1.5, 1)), shortRay.pts);
    }

    /** Nearest points of ray and segment (LineSeg picking), clamped to the segment. */
    @Test
    void segmentSegmentNearest() {
        LineSeg seg = new LineSeg(new Point3d(0, 0, 0), new Point3d(1, 0, 0));
        Hits h = new Hits();
        // This ray crosses the x-axis at (0.3, 0, 0), inside the segment's 0..1, and that point is
        // the hit.
        seg.pickPoints(h, only(GeomType.EDGE), "seg", new Point3d(0.3, 1, 1), new Point3d(0.3, -1, -1), null, null);
        // At x = 2 the nearest point lies past the segment's end, so it is clamped to (1, 0, 0).
        seg.pickPoints(h, only(GeomType.EDGE), "seg", new Point3d(2, 1, 1), new Point3d(2, -1, -1), null, null);
        seg.pickPoints(h, only(GeomType.EDGE), "seg", new Point3d(0, 1, 0), new Point3d(1, 1, 0), null, null);
        assertEquals(List.of(new Point3d(0.3, 0, 0), new Point3d(1, 0, 0)), h.pts); // parallel ray: no hit
    }

    /** AABoxGeom edge picking: nearest point on the line to each box edge that lies within the edge. */
    @Test
    void rayBoxEdges() {
        AABoxGeom box = new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1));
        Hits h = new Hits();
        box.pickPoints(h, only(GeomType.FACE_EDGE), "box", new Point3d(0.5, -1, 5), new Point3d(0.5, -1, -5),
                new Vector3d(0, 0, -1), null);
        // Edges along y are absent too: their nearest point to the line falls at y = -1, outside
        // their 0..1 range. The expected order varies y before z.
        assertEquals(List.of(new Point3d(0.5, 0, 0), new Point3d(0.5, 1, 0), new Point3d(0.5, 0, 1),
                new Point3d(0.5, 1, 1)), h.pts); // the 4 edges along x; those along the ray are parallel
    }

    /** The pick ray's box filter (slab test) for a trimmed ray, and the ray's own parameters. */
    @Test
    void segmentBoxFilter() {
        Ray3d ray = new Ray3d(new Point3d(0, 0, 0), new Point3d(0, 0, 4));
        // The expected 3 is the point's offset along the ray's axis from its start, not its
        // perpendicular distance of about 7.07.
        assertEquals(3, ray.distance(new Point3d(5, 5, 3)), 1e-12);
        LineSegRTreeTest t = new LineSegRTreeTest(ray.p1(), ray.p2());
        // Box z 3..5 overlaps the segment's z 0..4; box z 5..6 starts past its end; box x 0.5..1
        // misses the segment, which lies at x = 0.
        assertEquals(Containment.INTERSECTS, t.test(new AABox(-1, -1, 3, 1, 1, 5)));
        assertEquals(Containment.OUTSIDE, t.test(new AABox(-1, -1, 5, 1, 1, 6)));
        assertEquals(Containment.OUTSIDE, t.test(new AABox(0.5, -1, 1, 1, 1, 2)));
    }

    /** An Area with a hole placed on a plane becomes a polygon facing along the plane, outer loop first. */
    @Test
    void areaFaceOnPlane() {
        Area a = new Area(new Rectangle2D.Double(0, 0, 2, 3));
        a.subtract(new Area(new Rectangle2D.Double(0.5, 0.5, 1, 1)));
        // The plane normal (0, 1, -1) is not unit length; the polygon's normal is compared with
        // plane.getNormal() instead.
        Plane3d plane = new Plane3d(new Vector3d(0, 1, -1), new Point3d(0, 0, 5));
        Matrix4d lw = Util.getLocalToWorldXform(plane), wl = Util.getWorldToLocalXform(plane);
        IPolygon poly = new ShapeGeom.AreaFace(a, lw, wl, false).toPoly(0.01);
        assertTrue(poly.getNormal(true).epsilonEquals(plane.getNormal(), 1e-9));
        assertEquals(Math.sqrt(13), poly.getPoint(0, 0).distance(poly.getPoint(0, 2)), 1e-9); // outer 2x3 loop
        // Local point (1, 1) lies in the 0.5..1.5 hole, so it is outside; (0.25, 1) lies in the
        // ring to the left of the hole.
        assertEquals(IFace.PointClassify.OUTSIDE, poly.classify(ShapeUtil.xform(lw, 1, 1), 1e-6));
        assertEquals(IFace.PointClassify.INSIDE, poly.classify(ShapeUtil.xform(lw, 0.25, 1), 1e-6));
        // Any local point mapped by lw, here (7, -3), lands on the plane.
        assertEquals(0, plane.distance(ShapeUtil.xform(lw, 7, -3)), 1e-9);
    }
}
