/*
 * Checks what geometry objects report when picked. A ray cast straight down through a point must
 * give hit labels, surface normals and face objects. A convex-hull selection must call a box
 * collector for each face or non-face part that reaches into the hull. Each case builds a shape,
 * runs pickPoints or pickBox, and compares the collected strings or lists. Mesh.find is also
 * checked to pass on only the primitives whose bounds the containment test accepts.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.G.p;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.util.Pair;

class PickingTest {
	/**
	 * Direction of the pick ray, pointing from its start at z = 5 toward its end at z = -5.
	 */
	private static final Vector3d DOWN = new Vector3d(0, 0, -1);

	/** Ray straight down through (x, y) */
	private static G.Hits pick(IGeom g, double x, double y, GeomType... types) {
		G.Hits h = new G.Hits();
		// The ray segment spans z = 5 to z = -5, so only geometry within that height range can lie
		// on it. The geometry itself is passed as the owner of each hit.
		g.pickPoints(h, new DefaultFilter(types), g, p(x, y, 5), p(x, y, -5), DOWN, null);
		return h;
	}

	@Test
	void rayAndBoxPicking() throws Exception {
		// With every type enabled, the face hit is listed first, followed by separate entries for
		// the triangle's three vertices and three edges.
		G.Hits h = pick(new Triangle(p(0, 0, 0), p(2, 0, 0), p(0, 2, 0)), .5, .5, GeomType.values());
		assertEquals("FACE (0.5, 0.5, 0.0)", h.hits.get(0));
		assertEquals(new Vector3d(0, 0, 1), h.normals.get(0));
		assertEquals(3, h.count("FACE_VERTEX"));
		assertEquals(3, h.count("FACE_EDGE"));
		// The point (1.5, 1.5) lies beyond the hypotenuse x + y = 2, since 1.5 + 1.5 = 3 > 2, so
		// the ray misses and nothing is reported.
		assertEquals(0, pick(new Triangle(p(0, 0, 0), p(2, 0, 0), p(0, 2, 0)), 1.5, 1.5, GeomType.FACE).hits.size());

		h = pick(new AABoxGeom(new melvotra.geometry.AABox(p(0, 0, 0), p(1, 2, 3))), .5, .5, GeomType.FACE);
		// The box spans z from 0 to 3, so the ray through (0.5, 0.5) crosses the bottom face and
		// then the top face, in the order listed.
		assertEquals(List.of("FACE (0.5, 0.5, 0.0)", "FACE (0.5, 0.5, 3.0)"), h.hits);
		// Each face reports its outward normal: -z for the bottom and +z for the top, not the ray
		// direction.
		assertEquals(List.of(new Vector3d(0, 0, -1), new Vector3d(0, 0, 1)), h.normals);
		for (int i = 0; i < 2; i++) // the face agrees with the reported normal
			assertEquals(h.normals.get(i), ((IPolygon) h.faces.get(i)).getNormal(true));

		// The ray at x = 1 meets the segment's interior, yet both end vertices are still listed,
		// ahead of the edge hit.
		h = pick(new LineSeg(p(0, 0, 0), p(4, 0, 0)), 1, 0, GeomType.values());
		assertEquals(List.of("EDGE_VERTEX (0.0, 0.0, 0.0)", "EDGE_VERTEX (4.0, 0.0, 0.0)", "EDGE (1.0, 0.0, 0.0)"), h.hits);

		// The plane z = 1 has no edges, so a ray at any (x, y), here (7, 8), hits it at z = 1 with
		// normal +z.
		h = pick(new PlanarSurface(new Plane3d(new Vector3d(0, 0, 1), p(0, 0, 1))), 7, 8, GeomType.FACE);
		assertEquals(List.of("FACE (7.0, 8.0, 1.0)"), h.hits);
		assertEquals(new Vector3d(0, 0, 1), h.normals.get(0));

		// slab 1.5 <= x <= 3
		ConvexHull slab = new ConvexHull(new Plane3d(new Vector3d(1, 0, 0), p(3, 0, 0)),
				new Plane3d(new Vector3d(-1, 0, 0), p(1.5, 0, 0)));
		// The collector records "edge" for each non-face part and "face <index> <normal>" for each
		// face, so the list shows which parts fell in the slab.
		List<String> got = new ArrayList<>();
		IBoxCollector bc = new IBoxCollector() {
			public void addNonFace(Object prim) {
				got.add("edge");
			}

			public void addFace(Object prim, int primIndex, Supplier<Pair<Point3d, Vector3d>> pn) {
				// The point and normal are computed only when get is called on pn, here.
				got.add("face " + primIndex + " " + pn.get().v2);
			}
		};
		DefaultFilter all = new DefaultFilter();
		// The triangle's base reaches x = 2, which is inside the slab, so its single face is
		// reported with index 0 and normal +z.
		new Triangle(p(0, 0, 0), p(2, 0, 0), p(0, 2, 0)).pickBox(null, all, slab, bc);
		assertEquals(List.of("face 0 (0.0, 0.0, 1.0)"), got);
		got.clear();
		// Both this segment and the following box end at x = 1, short of the slab's x = 1.5, so
		// neither adds anything.
		new LineSeg(p(0, 0, 0), p(1, 0, 0)).pickBox(null, all, slab, bc);
		new AABoxGeom(new melvotra.geometry.AABox(p(0, 0, 0), p(1, 2, 3))).pickBox(null, all, slab, bc);
		assertTrue(got.isEmpty());
		// Running to x = 4, the segment crosses the slab and is reported once, as a non-face part.
		new LineSeg(p(0, 0, 0), p(4, 0, 0)).pickBox(null, all, slab, bc);
		assertEquals(List.of("edge"), got);
		got.clear();
		// Widened to x = 2, the box reaches into the slab; only its x = 0 face, whose normal is
		// -x, lies wholly outside.
		new AABoxGeom(new melvotra.geometry.AABox(p(0, 0, 0), p(2, 2, 3))).pickBox(null, all, slab, bc);
		assertEquals(5, got.size()); // all faces but the one at x = 0
		assertFalse(got.contains("face 0 (-1.0, 0.0, 0.0)"));

		// Two separate triangles, one near the origin and one spanning x 5 to 6. The bounds test
		// accepts only max x <= 2, so just the first is found, identified by its second point (1,
		// 0, 0).
		Mesh two = new Mesh(new Point3d[] { p(0, 0, 0), p(1, 0, 0), p(0, 1, 0), p(5, 0, 0), p(6, 0, 0), p(5, 1, 0) },
				new int[] { 0, 1, 2, 3, 4, 5 }, Mesh.PT_TRIANGLES);
		List<IPrimitive> found = new ArrayList<>();
		two.find(b -> b.getMaxX() <= 2 ? Containment.INSIDE : Containment.OUTSIDE, (prim, c) -> found.add(prim));
		assertEquals(1, found.size());
		assertEquals(p(1, 0, 0), ((Triangle) found.get(0)).p2);
	}

	/** Each triangle of a non-convex face keeps its own points for the deferred centroid */
	@Test
	void boxPickedTrianglesKeepTheirOwnCentroids() throws Exception {
		// An L-shaped outline with six vertices, which is not convex; its faces split into 6 - 2 =
		// 4 triangles.
		NGon l = new NGon(p(0, 0, 0), p(3, 0, 0), p(3, 1, 0), p(1, 1, 0), p(1, 3, 0), p(0, 3, 0));
		List<Supplier<Pair<Point3d, Vector3d>>> faces = new ArrayList<>();
		// An empty ConvexHull is the selection volume here, and all four faces still reach the
		// collector.
		l.pickBox(null, new DefaultFilter(), new ConvexHull(), new IBoxCollector() {
			public void addNonFace(Object prim) {}

			public void addFace(Object prim, int primIndex, Supplier<Pair<Point3d, Vector3d>> pn) {
				faces.add(pn);
			}
		});
		assertEquals(4, faces.size());
		// Four distinct points show that each supplier computes its result from its own triangle.
		assertEquals(4, faces.stream().map(f -> f.get().v1).distinct().count());
	}
}
