/*
 * Checks solids built from boxes, extrusions and walls: their face counts, closure, outward
 * normals and bounds. It also checks that an axis-preserving rotation keeps a box or rectangle
 * aligned, while other rotations turn the box into a mesh. assertOutward is the shared check. It
 * compares each face normal with the direction from a centre point to that face's first vertex.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.G.p;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IFace.PointClassify;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;

class SolidsTest {

	/** Every face normal points away from the centre */
	private static void assertOutward(Mesh m, Point3d centre) {
		for (IPrimitive f : m.getPrimitives()) {
			IPolygon q = (IPolygon) f;
			// This is the vector from the centre to the face's first vertex. A positive dot
			// product with the normal means the normal points away from the centre, which holds
			// for a convex solid whose centre lies inside.
			Vector3d out = new Vector3d(q.getPoint(0, 0));
			out.sub(centre);
			assertTrue(q.getNormal(true).dot(out) > 0, f.toString());
		}
	}

	@Test
	void solidsAndFaces() {
		AABoxGeom box = new AABoxGeom(new AABox(p(0, 0, 0), p(1, 2, 3)));
		// The box has one primitive per side.
		assertEquals(6, box.getNumPrims(1));
		Mesh m = (Mesh) box.explode(new ArrayList<>()).iterator().next();
		assertEquals(Mesh.PT_QUADS, m.primtype);
		// testClosed returns a pair, and its first value is the closure result.
		assertEquals(Mesh.ClosedTest.CLOSED, m.testClosed().v1);
		assertOutward(m, p(.5, 1, 1.5));
		// A 90 degree turn about z maps axes onto axes, so the result stays an AABoxGeom. x in
		// 0..1 becomes y in 0..1, and y in 0..2 becomes x in -2..0.
		IGeom turned = box.transform(G.rotZ(90));
		assertTrue(turned instanceof AABoxGeom);
		AABox b = G.bounds(turned);
		assertTrue(b.getMin().epsilonEquals(p(-2, 0, 0), 1e-9) && b.getMax().epsilonEquals(p(0, 1, 3), 1e-9));
		// At 45 degrees the faces no longer lie along the axes, so the result comes back as a
		// Mesh.
		assertTrue(box.transform(G.rotZ(45)) instanceof Mesh);

		// A rectangle in the plane z = 2 from (0, 0) to (3, 4). The point (3, 2) lies on its edge
		// x = 3, and (4, 1) lies beyond it.
		AARectangle r = AARectangle.construct(p(0, 0, 2), p(3, 4, 2), false);
		assertEquals(PointClassify.INSIDE, r.classify(p(1, 1, 2), 1e-6));
		assertEquals(PointClassify.ON_BOUNDARY, r.classify(p(3, 2, 2), 1e-6));
		assertEquals(PointClassify.OUTSIDE, r.classify(p(4, 1, 2), 1e-6));

		IPolygon sq = PolyUtil.newPoly(p(0, 0, 0), p(1, 0, 0), p(1, 1, 0), p(0, 1, 0));
		List<IGeom> parts = new ArrayList<>();
		// explode yields the bottom cap at z = 0, then the top cap at z = 2, then the sides, which
		// number four for a square.
		new ExtrudedPoly(sq, new Vector3d(0, 0, 2)).explode(parts);
		assertEquals(3, parts.size());
		assertEquals(0, G.bounds(parts.get(0)).getMaxZ());
		assertEquals(2, G.bounds(parts.get(1)).getMinZ());
		assertEquals(4, parts.get(2).getNumPrims(1));

		// The wall is 4 long, 0.2 thick and 3 high. With LEFT alignment the thickness lies on the
		// +y side, as the bounds of y 0..0.2 show.
		WallGeom w = new WallGeom(new LineSeg(p(0, 0, 0), p(4, 0, 0)), WallGeom.Alignment.LEFT, 0.2, 3);
		Mesh wm = w.toMesh(null);
		// A single straight wall is a box, so it has six faces.
		assertEquals(6, wm.getNumPrims(1));
		assertTrue(wm.isClosed());
		b = G.bounds(w);
		assertTrue(b.getMin().epsilonEquals(p(0, 0, 0), 1e-9) && b.getMax().epsilonEquals(p(4, 0.2, 3), 1e-9), b.toString());
		assertOutward(wm, p(2, 0.1, 1.5));
	}

	/** An aligned rotation that turns the normal keeps it consistent with toQuad */
	@Test
	void alignedTransformKeepsOrientation() {
		AARectangle r = AARectangle.construct(p(0, 0, 1), p(2, 3, 1), false);
		javax.vecmath.Matrix4d m = new javax.vecmath.Matrix4d();
		// A rotation of -90 degrees about y gives x' = -z and z' = x, so a normal along z ends up
		// along x, for example +z becomes -x.
		m.rotY(-Math.PI / 2);
		TransformInfo t = new TransformInfo(new melvotra.geometry.objs.transform.MatrixXform(m));
		IPolygon moved = r.transform(t);
		Vector3d expect = new Vector3d(r.getNormal(true));
		// The expected normal is the original one carried through the same matrix. The transformed
		// rectangle and toQuad must both match it.
		m.transform(expect);
		assertTrue(moved.getNormal(true).epsilonEquals(expect, 1e-9), moved.getNormal(true).toString());
		assertTrue(r.toQuad(m).getNormal(true).epsilonEquals(expect, 1e-9));
	}

	/** The bottom cap of an extrusion faces away from it */
	@Test
	void extrusionBottomCapFacesDown() {
		// Extruded 2.5 upward, the pentagon's bottom cap stays at z = 0, so a ray rising from z =
		// -5 meets it first.
		IPolygon pent = PolyUtil.newPoly(p(0, 0, 0), p(2, 0, 0), p(3, 1.5, 0), p(1, 3, 0), p(-1, 1.5, 0));
		ExtrudedPoly ep = new ExtrudedPoly(pent, new Vector3d(0, 0, 2.5));
		G.Hits h = new G.Hits(); // ray up from below
		ep.pickPoints(h, new DefaultFilter(GeomType.FACE), ep, p(1, 1, -5), p(1, 1, 5), new Vector3d(0, 0, 1), b -> Containment.INTERSECTS);
		assertEquals("FACE (1.0, 1.0, 0.0)", h.hits.get(0));
		// The cap reports -z, away from the solid, even though the pentagon as given winds
		// counter-clockwise as seen from +z.
		assertEquals(new Vector3d(0, 0, -1), h.normals.get(0));
	}

	/** A PolyCurve's joint is one reference vertex, so the wall matches the PolyLine one */
	@Test
	void wallOnPolyCurveMatchesPolyLine() {
		// The curve and the polyline trace the same two legs, 4 along x and then 3 along y, joined
		// at (4, 0, 0).
		ICurve pc = new PolyCurve(new LineSeg(p(0, 0, 0), p(4, 0, 0)), new LineSeg(p(4, 0, 0), p(4, 3, 0)));
		for (ICurve c : List.of(pc, new PolyLine(p(0, 0, 0), p(4, 0, 0), p(4, 3, 0)))) {
			WallGeom w = new WallGeom(c, WallGeom.Alignment.LEFT, 0.5, 2);
			// Both curves must yield the same 10 faces and the same bounds.
			assertEquals(10, w.toMesh(null).getNumPrims(1));
			AABox b = G.bounds(w);
			assertTrue(b.getMin().epsilonEquals(p(0, 0, 0), 1e-9) && b.getMax().epsilonEquals(p(4, 3, 2), 1e-9), b.toString());
		}
	}
}
