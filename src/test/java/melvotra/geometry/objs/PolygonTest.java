/*
 * Exercises how polygons are built and triangulated. PolyUtil.newPoly chooses a Triangle, Quad,
 * NGon or GeneralPoly according to the points it is given. The tests check normals, planes,
 * orientation flips and point classification. They also check that triangulated meshes cover the
 * right area using the original vertices. GeneralPoly applies the even-odd rule across several
 * loops, including nested, overlapping and touching ones.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.G.p;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.IFace.PointClassify;

class PolygonTest {

	@Test
	void polygonsAndTriangulation() {
		assertTrue(PolyUtil.newPoly(p(0, 0, 0), p(1, 0, 0), p(0, 1, 0)) instanceof Triangle);
		IPolygon quad = PolyUtil.newPoly(p(0, 0, 1), p(2, 0, 1), p(2, 2, 1), p(0, 2, 1));
		assertTrue(quad instanceof Quad);
		// Vertices listed counter-clockwise as seen from +z give a +z normal, and the resulting
		// plane contains every point with z = 1, such as (5, 7, 1).
		assertTrue(quad.getNormal(true).epsilonEquals(new Vector3d(0, 0, 1), 1e-9));
		assertEquals(0, quad.getPlane(true).distance(p(5, 7, 1)), 1e-9);
		assertTrue(quad.flipOrient().getNormal(true).epsilonEquals(new Vector3d(0, 0, -1), 1e-9));
		// The point (1, 0.5) lies inside the triangle formed by the other three points, which
		// makes a dent. A four-point polygon that is not convex therefore becomes an NGon rather
		// than a Quad.
		assertTrue(PolyUtil.newPoly(p(0, 0, 0), p(2, 0, 0), p(1, .5, 0), p(1, 2, 0)) instanceof NGon); // non-convex 4

		Point3d[] outer = { p(0, 0, 0), p(4, 0, 0), p(4, 4, 0), p(0, 4, 0) };
		Point3d[] hole = { p(1, 1, 0), p(1, 3, 0), p(3, 3, 0), p(3, 1, 0) };
		// The hole loop runs clockwise, opposite to the outer loop.
		IPolygon gp = PolyUtil.newPoly(new Point3d[][] { outer, hole });
		assertTrue(gp instanceof GeneralPoly);
		Mesh m = gp.triangulate(1e-6);
		assertEquals(Mesh.PT_TRIANGLES, m.primtype);
		// The outer square's area of 16 less the hole's 4 gives 12. The vertex count of 4 + 4 = 8
		// shows that no points are added.
		assertEquals(12, G.area(m), 1e-9);
		List<Point3d> all = Arrays.asList(PolyUtil.getAllVerts(gp, false));
		assertEquals(8, m.vertices.length);
		for (Point3d v : m.vertices)
			assertTrue(all.contains(v), v.toString());
		for (IPrimitive t : m.getPrimitives()) // same orientation as the polygon
			assertTrue(((Triangle) t).getNormal(true).z > 0);
		// (0.5, 2) lies in the ring between the loops, (1, 2) lies on the hole's edge x = 1, and
		// (2, 2) lies inside the hole, so it is outside the polygon.
		assertEquals(PointClassify.INSIDE, gp.classify(p(.5, 2, 0), 1e-6));
		assertEquals(PointClassify.ON_BOUNDARY, gp.classify(p(1, 2, 0), 1e-6));
		assertEquals(PointClassify.OUTSIDE, gp.classify(p(2, 2, 0), 1e-6));

		// L-shape: triangles lie inside the outline and cover its area
		NGon l = new NGon(p(0, 0, 0), p(3, 0, 0), p(3, 1, 0), p(1, 1, 0), p(1, 3, 0), p(0, 3, 0));
		Mesh lm = l.triangulate(1e-6);
		// The L is a 3 x 3 square minus a 2 x 2 corner, giving 9 - 4 = 5.
		assertEquals(5, G.area(lm), 1e-9);
		for (IPrimitive t : lm.getPrimitives()) {
			Triangle tr = (Triangle) t;
			// Each triangle's centroid must lie inside the L, so no triangle may bridge the notch.
			Point3d c = new Point3d(tr.p1);
			c.add(tr.p2);
			c.add(tr.p3);
			c.scale(1 / 3.0);
			assertEquals(PointClassify.INSIDE, l.classify(c, 1e-6));
		}
		assertEquals(PointClassify.OUTSIDE, l.classify(p(2, 2, 0), 1e-6));
	}

	/** Even-odd rule: an island inside a hole is filled again; where loops overlap they cancel */
	@Test
	void islandInHoleIsInside() {
		// Nested squares with sides 6, 4 and 2 give 3 x 4 = 12 vertices. The area is 36 - 16 + 4 =
		// 24.
		Point3d[][] loops = { square(0, 6), square(1, 5), square(2, 4) };
		Mesh m = new GeneralPoly(loops).triangulate(1e-6);
		assertEquals(36 - 16 + 4, G.area(m), 1e-9);
		assertEquals(12, m.vertices.length);
		// The squares 0..2 and 1..3 overlap in a 1 x 1 square. Their union is 7, and removing the
		// cancelled overlap leaves 6.
		m = new GeneralPoly(new Point3d[][] { square(0, 2), square(1, 3) }).triangulate(1e-6);
		assertEquals(4 + 4 - 2, G.area(m), 1e-9); // crossing edges: the points where they cross are added
		Point3d[] right = { p(1, 0, 0), p(2, 0, 0), p(2, 1, 0), p(1, 1, 0) };
		// Two unit squares share the edge x = 1, and both cells stay filled, giving 1 + 1 = 2.
		m = new GeneralPoly(new Point3d[][] { square(0, 1), right }).triangulate(1e-6);
		assertEquals(2, G.area(m), 1e-9); // an edge of both loops is crossed twice
	}

	/** A polygon is classified within the given tolerance, as a triangle is */
	@Test
	void classifyUsesTheTolerance() {
		Point3d nearEdge = p(1, .05, 0);
		// The point (1, 0.05) lies 0.05 inside the edge y = 0, within the 0.1 tolerance, so both
		// the triangle and the square put it on the boundary.
		assertEquals(PointClassify.ON_BOUNDARY, PolyUtil.newPoly(p(0, 0, 0), p(2, 0, 0), p(0, 2, 0)).classify(nearEdge, .1));
		assertEquals(PointClassify.ON_BOUNDARY, PolyUtil.newPoly(p(0, 0, 0), p(2, 0, 0), p(2, 2, 0), p(0, 2, 0)).classify(nearEdge, .1));
	}

	/**
	 * Builds an axis-aligned square at z = 0 from (lo, lo) to (hi, hi), listed counter-clockwise
	 * as seen from +z.
	 */
	private static Point3d[] square(double lo, double hi) {
		return new Point3d[] { p(lo, lo, 0), p(hi, lo, 0), p(hi, hi, 0), p(lo, hi, 0) };
	}
}
